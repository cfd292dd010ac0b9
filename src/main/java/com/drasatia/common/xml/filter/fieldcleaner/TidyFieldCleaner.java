package com.drasatia.common.xml.filter.fieldcleaner;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.tidy.Tidy;

/**
 * TidyFieldCleaner uses JTidy to perform its cleanups. The input is passed
 * to Tidy as UTF-8 and the output is read back as UTF-8.
 */
public class TidyFieldCleaner implements FieldCleaner {

	protected final Logger mLogger = Logger.getLogger(getClass());

	private Tidy mTidy;

	/**
	 * @return The Tidy instance used to perform the cleanup.
	 */
	public Tidy getTidy() {
		return mTidy;
	}

	/**
	 * @param pTidy
	 *            The Tidy instance to use to perform the cleanup.
	 */
	public void setTidy(Tidy pTidy) {
		mTidy = pTidy;
	}

	/**
	 * @param pInput
	 *            the string to cleanup.
	 */
	public String clean(String pInput) {

		if (StringUtils.isEmpty(pInput)) {
			return "";
		}

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Input for cleanup: " + pInput);
		}

		byte[] inputBytes = null;
		try {
			inputBytes = pInput.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new Error("Your system does not support UTF-8 encoding");
		}

		ByteArrayInputStream inputStream = new ByteArrayInputStream(inputBytes);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		mTidy.parse(inputStream, outputStream);

		int numberOfErrors = mTidy.getParseErrors();
		if (numberOfErrors > 0) {
			throw new RuntimeException(String.format(
					"Tidy encountered errors while cleaning:\n%s\n\n"
							+ "Please see your log files.", pInput));
		}

		String cleanedUpResult = getCleanedUpResult(outputStream);

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("After cleaning up: " + cleanedUpResult);
		}

		return cleanedUpResult;
	}

	private String getCleanedUpResult(ByteArrayOutputStream pOutputStream) {
		String cleanedUpResult = "";
		try {
			cleanedUpResult = new String(pOutputStream.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new Error("Your system does not support UTF-8 encoding");
		}

		cleanedUpResult = cleanedUpResult.trim();
		return cleanedUpResult;
	}

}
