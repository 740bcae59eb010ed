/*
 * Accepts only file names made of one or more decimal digits.
 */
package eu.evmevex.agent;

import java.io.File;
import java.io.FilenameFilter;

public class NumericNameFilter implements FilenameFilter {
	
	public boolean accept(File dir, String name) {
		return name.matches("[0-9]+");
	}
}
