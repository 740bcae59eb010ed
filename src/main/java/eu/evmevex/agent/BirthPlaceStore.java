/*
 * Persists a list of integer target ids as one comma-separated text line, and a map from those ids
 * to allocation sites as a binary file; DumpFiles derives both paths from one base name.
 * writeTargets and saveBirthPlaces write the files, while readTargets and getBirthPlace read them
 * back. getBirthPlace loads the map on its first call and keeps it for the rest of the instance's
 * life.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the target ids and their birth places from / to files.
 *
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class BirthPlaceStore {
	static Logger log = Logger.getLogger(BirthPlaceStore.class);
	File targetsFile, birthPlacesFile;
	
	private Map birthPlaces;
	
	public BirthPlaceStore(String file) {
		// A null base name fails here, before DumpFiles is given it.
		if (file == null) throw new NullPointerException();
		targetsFile = DumpFiles.getTargetsFile(file);
		birthPlacesFile = DumpFiles.getBirthPlacesFile(file);
	}
	
	public List readTargets() throws IOException {
		if (!targetsFile.isFile() || !targetsFile.canRead()) throw new FileNotFoundException("Can't read targets from "+targetsFile.getAbsolutePath());
		BufferedReader targetsReader = null;
		try {
			targetsReader = new BufferedReader(new FileReader(targetsFile));
			String line = targetsReader.readLine();
			// A file with no line yields an empty list; each token is trimmed and parsed, so a
			// blank or non-numeric token throws NumberFormatException.
			String[] targetIds = line == null ? new String[0] : line.split(",");
			List targets = new ArrayList();
			for (String s : targetIds) {
				targets.add(Integer.valueOf(s.trim()));
			}
			return targets;
		} finally {
			try { if (targetsReader != null) targetsReader.close(); } catch (IOException e) {}
		}
	}
	
	public List asList() throws IOException {
		return readTargets();
	}

	public void writeTargets(List targets) {
		String targetsString = targets.toString();
		// List.toString gives "[1, 2, 3]"; stripping the brackets leaves "1, 2, 3", which
		// readTargets splits and trims back, and an empty list writes "".
		targetsString = targetsString.substring(1, targetsString.length() - 1);
		FileWriter fr = null;
		try {
			fr = new FileWriter(targetsFile);
			fr.write(targetsString);
			fr.close();
		} catch (IOException e) {
			// Write failures are only logged, so callers get no signal that the file is stale.
			log.warn("Cannot dump targets", e);
		} finally {
			try {
				if (fr != null) fr.close();
			} catch (IOException e) {}
		}
	}

	

	public AllocationSite getBirthPlace(Integer id) {
		// On a read failure the cache becomes an empty map, so every later lookup returns null and
		// the file is not read again.
		if (birthPlaces == null) {
			DataInputStream din  = null;
			try {
				din = new DataInputStream(new BufferedInputStream(new FileInputStream(birthPlacesFile)));
				birthPlaces = Serializer.readMap(din, AllocationSite.class);
			} catch (IOException e) {
				log.error("Failed to read birthPlaces.", e);
				birthPlaces = new HashMap();
			} finally {
				try { if (din != null) din.close(); } catch (IOException e) {}
			}
		}
		
		return (AllocationSite) birthPlaces.get(id);
	}

	public void saveBirthPlaces(List targets) {
		Map birthPlaces = new HashMap();
		// A null element in targets throws on unboxing in the next line.
		for (Integer target : (List<Integer>)targets) {
			int targetId = target;
			AllocationSite bp = Agent.getInstance().getAllocationSites().getAllocationSite(targetId);
			birthPlaces.put(targetId, bp);
		}
		
		DataOutputStream dio = null;
		try {
			dio = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(birthPlacesFile)));
			Serializer.writeMap(dio, birthPlaces);
			dio.flush();
		} catch (IOException e) {
			log.error("Failed to write out birth places.", e);
		} finally {
			try { if (dio != null) dio.close(); } catch (IOException e) {}
		}
	}
}
