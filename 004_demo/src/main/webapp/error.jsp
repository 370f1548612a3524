<%@ page contentType="text/plain;charset=UTF-8" pageEncoding="UTF-8" isErrorPage="true" %><%
    // 出错时回答异常的根本原因，例如 Assert 的提示
    Throwable cause = exception;
    while (null != cause.getCause()) {
        cause = cause.getCause();
    }
    out.print(cause.getMessage());
%>
