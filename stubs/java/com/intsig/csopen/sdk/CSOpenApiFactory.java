// Stand-in for the CamScanner open API's factory.
package com.intsig.csopen.sdk;

import android.content.Context;

public class CSOpenApiFactory {

	public static CSOpenAPI createCSOpenApi(Context context, String appKey, String appSecret) {
		return new CSOpenAPI(context, appKey);
	}
}
