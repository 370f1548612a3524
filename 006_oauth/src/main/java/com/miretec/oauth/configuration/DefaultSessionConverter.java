/*
 * Keeps the logged-in user in the HTTP session under a single attribute and treats the login as
 * complete when that attribute is present. It also vets the "redirect" request parameter and
 * passes it on only when it stays on this server.
 */
package com.miretec.oauth.configuration;

import com.miretec.oauth.domain.raw.SSOUserInfo;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * @ClassName DefaultSessionConverter
 * @Description 默认会话转换机制
 */
public class DefaultSessionConverter implements SSOSessionConverter<SSOUserInfo> {

	/** 会话中存储的用户信息的名称 */
	private static final String USER_STORE_NAME = "userInfo";

	@Override
	public boolean convert(HttpSession session, SSOUserInfo data) {
		// Overwrites any user already stored in this session, and it reports success whatever is
		// stored.
		session.setAttribute(USER_STORE_NAME, data);
		return true;
	}

	@Override
	public boolean isComplete(HttpSession session) {
		// A null stored by convert counts as not complete.
		return null != session.getAttribute(USER_STORE_NAME);
	}

	@Override
	public String expectRedirectUri(HttpServletRequest request) {
		String redirect = request.getParameter("redirect");
		if (null == redirect) {
			return null;
		}
		return isLocalRedirect(request, redirect) ? redirect : null;
	}

	private static boolean isLocalRedirect(HttpServletRequest request, String redirect) {
		try {
			URI uri = new URI(redirect);
			String scheme = uri.getScheme();
			if (null == scheme) {
				return null == uri.getRawAuthority();
			}
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& null != uri.getHost()
					&& uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
