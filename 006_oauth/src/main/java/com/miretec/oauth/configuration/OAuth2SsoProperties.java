/*
 * Holds the SSO client settings: endpoint paths, client credentials, the scope and audit/sync
 * options. Paths that do not start with "http" are made absolute by prepending serverUrl, or
 * localUrl for the callback. Some getters write the resolved value back into the field, some
 * setters resolve as soon as they are called, and the audit and sync getters resolve anew on each
 * call. So serverUrl and localUrl should be set before those setters or the first getter call, and
 * initialize() resolves the stored fields in one step.
 */
package com.miretec.oauth.configuration;

import com.miretec.oauth.builder.TypedMapBuilder;
import com.miretec.oauth.utils.OAuth2Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName OAuth2SsoProperties
 * @Description OAuth2单点登录属性
 */
public class OAuth2SsoProperties {


	/**
	 * Defaults are relative paths and become absolute only when combined with serverUrl or
	 * localUrl.
	 */
	public static final String DEFAULT_LOGIN_PATH           = "/login";
	public static final String DEFAULT_LOG_OUT_PATH         = "/logout";
	public static final String DEFAULT_REDIRECT_URI         = "/oauth/callback";
	public static final String DEFAULT_SCOPE                = "client";
	public static final String DEFAULT_USER_PATH            = "/api/login/user-info";
	public static final String DEFAULT_CHECK_PATH           = "/api/login/oauth/check_token";
	public static final String DEFAULT_TOKEN_PATH           = "/api/login/oauth/token";
	public static final String DEFAULT_AUDITING_FETCH_URI   = "/api/data/auditing-strategies/fetch";
	public static final String DEFAULT_AUDITING_URI         = "/api/auditing/auditing";
	public static final String DEFAULT_SYNC_URI             = "/api/data/external-users/sync";

	/** 本地服务地址 */
	private String localUrl = "http://localhost:8080";
	/** 认证中心地址 */
	private String serverUrl = "http://localhost:8000";
	/** 客户端ID */
	private String clientId = "test";
	/** 客户端秘钥 */
	private String clientSecret = "123456";
	/** 回调路径; 当前端点用于接收认证中心返回的授权码 */
	private String redirectUri = DEFAULT_REDIRECT_URI;
	/** 获取token的端点 */
	private String accessTokenUri = DEFAULT_TOKEN_PATH;
	/** 首次登录标识 */
	private boolean autoRedirect;
	/** 登录路径 */
	private String userAuthorizationUri = DEFAULT_LOGIN_PATH;
	/** 登出路径 */
	private String userLogoutUri = DEFAULT_LOG_OUT_PATH;
	/** token校验端点 */
	private String checkAccessTokenUri = DEFAULT_CHECK_PATH;
	/** 获取用户信息的端点 */
	private String userInfoUri = DEFAULT_USER_PATH;
	/** 认证中心分配的令牌域 */
	private String scope = DEFAULT_SCOPE;
	/** 同步接口地址 */
	private String syncUri = DEFAULT_SYNC_URI;
	/** 是否开启自动写入操作记录 */
	private Boolean auditing = false;
	/** 审计模块地址 */
	private String auditingUri = DEFAULT_AUDITING_URI;
	/** 获取审计策略的接口 */
	private String auditingFetchUri = DEFAULT_AUDITING_FETCH_URI;
	/** 敏感接口 */
	private Set<String> sensitiveUris = new HashSet<>();
	/** 非敏感接口 */
	private Set<String> allowUris = new HashSet<>();

	private Class<?> userProviderClass;


	/**
	 * 获取重定向地址
	 */
	public String getRedirectUri() {
		if (!this.redirectUri.startsWith("http")) {
			this.redirectUri = localUrl + this.redirectUri;
		}
		return this.redirectUri;
	}

	/**
	 * 获取访问令牌端点
	 */
	public String getAccessTokenUri() {
		if (!this.accessTokenUri.startsWith("http")) {
			this.accessTokenUri = serverUrl + this.accessTokenUri;
		}
		return this.accessTokenUri;
	}

	/**
	 * 获取用户端点
	 */
	public String getUserAuthorizationUri() {
		if (!this.userAuthorizationUri.startsWith("http")) {
			this.userAuthorizationUri = serverUrl + this.userAuthorizationUri;
		}
		return this.userAuthorizationUri;
	}

	/**
	 * 设置用户端点
	 *
	 * @param userAuthorizationUri 用户端点
	 */
	public void setUserAuthorizationUri(String userAuthorizationUri) {
		// Resolves against serverUrl as it is at the moment of the call, and a null argument
		// throws NullPointerException.
		this.userAuthorizationUri = userAuthorizationUri.startsWith("http") ?
				userAuthorizationUri : serverUrl + userAuthorizationUri;
	}

	/**
	 * 获取登出端点
	 */
	public String getUserLogoutUri() {
		if (!this.userLogoutUri.startsWith("http")) {
			this.userLogoutUri = serverUrl + this.userLogoutUri;
		}
		return this.userLogoutUri;
	}

	/**
	 * 设置登出端点
	 */
	public void setUserLogoutUri(String userLogoutUri) {
		this.userLogoutUri = userLogoutUri.startsWith("http") ?
				userLogoutUri : serverUrl + userLogoutUri;
	}

	/**
	 * 获取域
	 */
	public String getScope() {
		return this.scope;
	}

	/**
	 * 设置域
	 */
	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * 获取令牌校验端点
	 */
	public String getCheckAccessTokenUri() {
		if (checkAccessTokenUri.startsWith("http")) {
			return checkAccessTokenUri;
		}
		// The assignment both stores the absolute form and returns it, so only the first call
		// prepends serverUrl.
		return checkAccessTokenUri = serverUrl + this.checkAccessTokenUri;
	}

	/**
	 * 设置令牌校验端点
	 */
	public void setCheckAccessTokenUri(String checkAccessTokenUri) {
		this.checkAccessTokenUri = checkAccessTokenUri.startsWith("http") ?
				checkAccessTokenUri : serverUrl + checkAccessTokenUri;
	}

	/**
	 * 获取用户信息端点
	 */
	public String getUserInfoUri() {
		if (!this.userInfoUri.startsWith("http")) {
			this.userInfoUri = serverUrl + this.userInfoUri;
		}
		return this.userInfoUri;
	}

	/**
	 * 设置用户信息端点
	 */
	public void setUserInfoUri(String userInfoUri) {
		this.userInfoUri = userInfoUri.startsWith("http") ?
				userInfoUri : serverUrl + userInfoUri;
	}

	/**
	 * 生成登录URI
	 *
	 * @param redirect 登录成功之后的跳转地址
	 */
	public String getLoginUri(String redirect) throws UnsupportedEncodingException {
		// The redirect value is appended raw and then encoded together with the callback. With the
		// defaults, "/home" yields redirect_uri
		// "http%3A%2F%2Flocalhost%3A8080%2Foauth%2Fcallback%3Fredirect%3D%2Fhome", and a blank
		// value adds nothing. This method does not write back into any field.
		String callbackUrl = StringUtils.isBlank(redirect) ? "" : ("?redirect=" + redirect);
		String prefix = userAuthorizationUri.startsWith("http") ? userAuthorizationUri : serverUrl + userAuthorizationUri;
		String redirectUrl = this.redirectUri.startsWith("http") ? redirectUri : localUrl + redirectUri;
		// state is a SecureRandom double scaled by 1000 and turned into a string, such as
		// "417.23…", and this class does not keep it. The query text from OAuth2Utils.mapToQuery
		// is concatenated straight onto prefix.
		return prefix + OAuth2Utils.mapToQuery(TypedMapBuilder.stringMapBuilder()
				.with("client_id", clientId)
				.with("response_type", "code")
				.with("scope", scope)
				.with("state", String.valueOf(new SecureRandom().nextDouble() * 1000))
				.with("redirect_uri", URLEncoder.encode(redirectUrl + callbackUrl, "UTF-8"))
				.build());
	}

	/**
	 * Fixes absolute forms of the fields that have write-back getters. The three audit and sync
	 * getters store nothing, so those calls leave no lasting effect, and userInfoUri is resolved
	 * only on its own first read.
	 */
	public void initialize() {
		// 初始化uri
		this.getAccessTokenUri();
		this.getAuditingFetchUri();
		this.getAuditingUri();
		this.getCheckAccessTokenUri();
		this.getRedirectUri();
		this.getUserAuthorizationUri();
		this.getUserLogoutUri();
	}

	public String getAuditingUri() {
		// Recomputed on every call without storing, so it follows the current serverUrl.
		return auditingUri.startsWith("http") ? auditingUri : serverUrl + auditingUri;
	}

	public String getSyncUri() {
		return syncUri.startsWith("http") ? syncUri : serverUrl + syncUri;
	}

	public String getAuditingFetchUri() {
		return auditingFetchUri.startsWith("http") ? auditingFetchUri : serverUrl + auditingFetchUri;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	/**
	 * Stored exactly as given and resolved later by getRedirectUri or getLoginUri, unlike the
	 * setters that resolve at once.
	 */
	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public void setAccessTokenUri(String accessTokenUri) {
		this.accessTokenUri = accessTokenUri;
	}

	public boolean isAutoRedirect() {
		return autoRedirect;
	}

	public void setAutoRedirect(boolean autoRedirect) {
		this.autoRedirect = autoRedirect;
	}

	public void setSyncUri(String syncUri) {
		this.syncUri = syncUri;
	}

	/**
	 * A boxed value, so auditing can become null if it is set to null.
	 */
	public void setAuditing(Boolean auditing) {
		this.auditing = auditing;
	}

	public Boolean getAuditing() {
		return auditing;
	}

	public void setAuditingUri(String auditingUri) {
		this.auditingUri = auditingUri;
	}

	public void setAuditingFetchUri(String auditingFetchUri) {
		this.auditingFetchUri = auditingFetchUri;
	}

	public Set<String> getSensitiveUris() {
		return sensitiveUris;
	}

	/**
	 * The given set is kept by reference, and getSensitiveUris returns that same set.
	 */
	public void setSensitiveUris(Set<String> sensitiveUris) {
		this.sensitiveUris = sensitiveUris;
	}

	public Set<String> getAllowUris() {
		return allowUris;
	}

	public void setAllowUris(Set<String> allowUris) {
		this.allowUris = allowUris;
	}

	public Class<?> getUserProviderClass() {
		return userProviderClass;
	}

	public void setUserProviderClass(Class<?> userProviderClass) {
		this.userProviderClass = userProviderClass;
	}
}
