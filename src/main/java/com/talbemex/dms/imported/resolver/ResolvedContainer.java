/*
 * Holds the outcome of resolving one payload: the payload, optional resolved content, a result
 * string, an error code and a time value. The constructor used decides the error: the content
 * constructor sets None, the payload-and-time constructor sets Error_Invalid_Response, and the
 * first one stores whatever error it is given. isSuccessful is true only when the error is None.
 */
package com.talbemex.dms.imported.resolver;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

public class ResolvedContainer {

	public Payload mPayload;
	public ResolvedContent mData;
	public Resolver.ResolveError mError;
	public String mResult;
	public int mResolveTime;

	/**
	 * Leaves mData null, so getContentData returns null for results built this way.
	 */
	public ResolvedContainer(Payload payload,String result, Resolver.ResolveError error,int time) {
		this.mPayload = payload;
		this.mResult = result;
		this.mError = error;
		this.mResolveTime = time;
	}

	public ResolvedContainer(Payload payload, ResolvedContent data, String result, int time){
		this.mPayload = payload;
		this.mData = data;
		this.mResult = result;
		mResolveTime = time;
		mError = Resolver.ResolveError.None;
	}

	/**
	 * Leaves both mData and mResult null.
	 */
	public ResolvedContainer( Payload payload, int time ){
		this.mPayload = payload;
		mResolveTime = time;
		this.mError = Resolver.ResolveError.Error_Invalid_Response;
	}

	public ResolvedContent getContentData() {
		return this.mData;
	}

	public Resolver.ResolveError getError() {
		return this.mError;
	}

	public Payload getPayload() {
		return this.mPayload;
	}

	public String getResult() {
		return this.mResult;
	}

	public int getTime() {
		return this.mResolveTime;
	}

	public boolean isSuccessful() {
		return this.mError == Resolver.ResolveError.None;
	}
}
