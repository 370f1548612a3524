/*
 * Holds the outcome of a data-sync request and carries the servlet request and response, the
 * acceptor, any error and a comparator alongside it. Jackson's @JsonIgnore keeps those five out of
 * JSON, so only success, message and data are serialized. Instances come from the all-args
 * constructor, which the builder's build() calls, or from the no-arg constructor followed by
 * setters.
 */
package com.miretec.oauth.common.sync.support;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.miretec.oauth.common.sync.SyncRequestAcceptor;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @Description: 订阅同步数据事件
 */
public class SyncRequestEvent<T> {

	/**
	 * Serialized with message and data; it stays false unless set explicitly, including when the
	 * builder never calls success(...).
	 */
	private boolean success;

	@JsonIgnore
	private SyncRequestAcceptor acceptor;

	@JsonIgnore
	private Exception error;

	@JsonIgnore
	private HttpServletRequest request;

	@JsonIgnore
	private HttpServletResponse response;

	/**
	 * The first type argument is Object, so the comparator can take any left-hand type, while its
	 * second argument matches the element type T of data.
	 */
	@JsonIgnore
	private CollectionComparator<Object, T> comparator;

	private String message;

	/**
	 * Stored by reference with no copy, so later changes to the caller's list show up here; it is
	 * null if never set.
	 */
	private List<T> data;


	/**
	 * The type argument usually comes from the assignment target, or it can be given explicitly,
	 * as in SyncRequestEvent.<Foo>builder().
	 */
	public static <T> SyncRequestEventBuilder<T> builder() {
		return new SyncRequestEventBuilder<>();
	}

	/**
	 * @return success
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @return acceptor
	 */
	public SyncRequestAcceptor getAcceptor() {
		return acceptor;
	}

	/**
	 * @return error
	 */
	public Exception getError() {
		return error;
	}

	/**
	 * @return request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * @return response
	 */
	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * @return comparator
	 */
	public CollectionComparator<Object, T> getComparator() {
		return comparator;
	}

	/**
	 * @return message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return data
	 */
	public List<T> getData() {
		return data;
	}

	/**
	 * @param success success
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * @param acceptor acceptor
	 */
	public void setAcceptor(SyncRequestAcceptor acceptor) {
		this.acceptor = acceptor;
	}

	/**
	 * @param error error
	 */
	public void setError(Exception error) {
		this.error = error;
	}

	/**
	 * @param request request
	 */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * @param response response
	 */
	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	/**
	 * @param comparator comparator
	 */
	public void setComparator(CollectionComparator<Object, T> comparator) {
		this.comparator = comparator;
	}

	/**
	 * @param message message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @param data data
	 */
	public void setData(List<T> data) {
		this.data = data;
	}

	/**
	 * The parameter order must match the argument order in SyncRequestEventBuilder.build(),
	 * because every parameter except the first has a distinct type and a swap there would not
	 * compile.
	 */
	public SyncRequestEvent(boolean success, SyncRequestAcceptor acceptor, Exception error, HttpServletRequest request, HttpServletResponse response, CollectionComparator<Object, T> comparator, String message, List<T> data) {
		this.success = success;
		this.acceptor = acceptor;
		this.error = error;
		this.request = request;
		this.response = response;
		this.comparator = comparator;
		this.message = message;
		this.data = data;
	}

	/**
	 * Leaves success false and every reference field null.
	 */
	public SyncRequestEvent() {
	}

	/**
	 *  外部建造者
	 */
	public static class SyncRequestEventBuilder<T> {
		private boolean success;
		private SyncRequestAcceptor acceptor;
		private Exception error;
		private HttpServletRequest request;
		private HttpServletResponse response;
		private CollectionComparator<Object, T> comparator;
		private String message;
		private List<T> data;

		/**
		 * The constructor is package-private, so code in other packages gets a builder only
		 * through SyncRequestEvent.builder().
		 */
		SyncRequestEventBuilder() {
		}

		public SyncRequestEventBuilder<T> success(boolean success) {
			this.success = success;
			return this;
		}

		public SyncRequestEventBuilder<T> acceptor(SyncRequestAcceptor acceptor) {
			this.acceptor = acceptor;
			return this;
		}

		public SyncRequestEventBuilder<T> error(Exception error) {
			this.error = error;
			return this;
		}

		public SyncRequestEventBuilder<T> request(HttpServletRequest request) {
			this.request = request;
			return this;
		}

		public SyncRequestEventBuilder<T> response(HttpServletResponse response) {
			this.response = response;
			return this;
		}

		public SyncRequestEventBuilder<T> comparator(CollectionComparator<Object, T> comparator) {
			this.comparator = comparator;
			return this;
		}

		public SyncRequestEventBuilder<T> message(String message) {
			this.message = message;
			return this;
		}

		public SyncRequestEventBuilder<T> data(List<T> data) {
			this.data = data;
			return this;
		}

		/**
		 * Each call creates a new event from the builder's current values, so one builder can
		 * produce several events, and all of them share the same data list reference.
		 */
		public SyncRequestEvent<T> build() {
			return new SyncRequestEvent<T>(this.success, this.acceptor, this.error, this.request, this.response, this.comparator, this.message, this.data);
		}

		@Override
		public String toString() {
			// Unlike JSON output, this string includes the request, response, acceptor, error and
			// comparator, using their own toString results.
			return "SyncRequestEvent.SyncRequestEventBuilder(success=" + this.success + ", acceptor=" + this.acceptor + ", error=" + this.error + ", request=" + this.request + ", response=" + this.response + ", comparator=" + this.comparator + ", message=" + this.message + ", data=" + this.data + ")";
		}
	}

}
