/*
 * Turns a byte count into a short binary-unit string in gigabytes, megabytes or else kilobytes, so
 * anything under a megabyte, even 512 bytes, shows as kilobytes ("0.5K").
 */
package eu.evmevex.agent;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ByteFormatter {
	private static final long GIGABYTE = 1024 * 1024 * 1024;
	private static final long MEGABYTE = 1024 * 1024;
	private static final long KILOBYTE = 1024;

	public static String formatBytes(long bytes) {
		StringBuffer buff = new StringBuffer();

		if (bytes >= GIGABYTE) {
			buff.append(formatNumber(bytes / (double) GIGABYTE));
			buff.append("G");
		} else if (bytes >= MEGABYTE) {
			buff.append(formatNumber(bytes / (double) MEGABYTE));
			buff.append("M");
		} else {
			buff.append(formatNumber(bytes / (double) KILOBYTE));
			buff.append("K");
		}

		return buff.toString();
	}

	private static String formatNumber(double val) {
		NumberFormat nf = NumberFormat.getNumberInstance();
		// Values of ten or more drop decimals and round, so 10.6 becomes "11"; smaller ones keep
		// one place, so 1536 bytes gives "1.5K".
		if (val >= 10) {
			nf = new DecimalFormat("00");
		} else {
			nf = new DecimalFormat("0.0");
		}

		return nf.format(val);
	}
}
