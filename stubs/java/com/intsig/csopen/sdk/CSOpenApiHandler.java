// Stand-in for the CamScanner open API's result handler interface.
package com.intsig.csopen.sdk;

public interface CSOpenApiHandler {

	void onSuccess();

	void onError(int errorCode);

	void onCancel();
}
