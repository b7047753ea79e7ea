/*
 * Collects the numbered text parts of one announced package and, once every part is present,
 * parses them into parallel lists of file names and sizes.
 */
package be.sybeza.localshare;

import java.util.ArrayList;

public final class SharedPackage {
	public boolean complete					= false;
	public String name;
	String host;
	int port;
	public int encryption;
	private int partCount;
	public String[] parts;
	private ArrayList<String> fileNames;
	private ArrayList<Long> fileSizes;
	
	public SharedPackage(String name, String host, int port, int partCount, int encryption) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.encryption = encryption;
		System.out.println("encryption: "+encryption);
		this.partCount = partCount;
		parts = new String[partCount];
		fileNames = new ArrayList<String>();
		fileSizes = new ArrayList<Long>();
	}
	
	public final boolean assemble() {
		if(complete)
			return false;
		// A part counts as missing when it is null or shorter than 3 characters, so nothing is
		// parsed until all parts are in.
		for(int i=0; i<partCount;i++)
			if(parts[i] == null || parts[i].length() < 3)
				return false;
		for(int i=0; i<partCount;i++) {
			String[] items = parts[i].split("/");
			for(int j=0;j<items.length;j++) {
				// Each part holds "/"-separated "name-size" entries, with "-" inside names sent as
				// "?". "a?b.txt-42/c.txt-7" gives "a-b.txt" of 42 and "c.txt" of 7.
				fileNames.add(items[j].split("-")[0].replace("?", "-"));
				fileSizes.add(Long.valueOf(items[j].split("-")[1]));
			}
		}
		System.out.println("New package complete from "+name+", #Files: "+fileNames.size());
		complete = true;
		return true;
	}
	
	public final String[] getFileNames() {
		return fileNames.toArray(new String[fileNames.size()]);
	}
	
	public final long[] getFileSizes() {
		long[] sizes = new long[fileSizes.size()];
		for(int i=0;i<sizes.length;i++)
			sizes[i] = fileSizes.get(i);
		return sizes;
	}
}
