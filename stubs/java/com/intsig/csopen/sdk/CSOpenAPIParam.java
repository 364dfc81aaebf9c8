// Stand-in for the CamScanner open API's scan request: the source image and the output paths.
package com.intsig.csopen.sdk;

public class CSOpenAPIParam {
	final String srcImagePath;
	final String outputImagePath;
	final String outputPdfPath;
	final String outputOrgPath;
	final float scale;

	public CSOpenAPIParam(String srcImagePath, String outputImagePath, String outputPdfPath,
			String outputOrgPath, float scale) {
		this.srcImagePath = srcImagePath;
		this.outputImagePath = outputImagePath;
		this.outputPdfPath = outputPdfPath;
		this.outputOrgPath = outputOrgPath;
		this.scale = scale;
	}
}
