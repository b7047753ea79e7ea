/*
 * Listens for UDP announcements and rebuilds shared packages from them. The constructor starts a
 * receiver thread on port 9876 and blocks, polling every 100 ms, until some package is complete or
 * the thread stops. The thread fills foundPackages and completePackages for callers to read, and
 * acceptPackage then copies a chosen package's file list, host, port and encryption into this
 * object.
 */
package be.sybeza.localshare;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

//Handle the discovery
final class PackageDiscovery {
	public String[] fileNames;
	public long[] fileSizes;
	DatagramSocket socket;
	public String host;
	long[] fileOffsets;
	public boolean stopped = false;
	public int progress = 0, port = 10000, encryption = 0;
	private List<Thread> threads = new ArrayList<Thread>();
	boolean ready = false;
	public ArrayList<SharedPackage> foundPackages = new ArrayList<SharedPackage>(), completePackages = new ArrayList<SharedPackage>();;
	
	PackageDiscovery() {
		stopped = false;
		System.out.println("Searching for files...");
		threads.add(new Thread(new Runnable() {
			@Override
			public final void run() {
				long startTime = System.currentTimeMillis();
				try {
					socket = new DatagramSocket(9876);
					byte[] receiveData = new byte[576];
					DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
					// Listening ends after 10 seconds with no accepted datagram, on stop, or when
					// a 5-second receive timeout throws and leaves the loop through the catch
					// below.
					while(10000+startTime > System.currentTimeMillis() && !stopped) {
						socket.setSoTimeout(5000);
						// Restores the full buffer length, which the previous receive shrank to
						// that datagram's size.
						receivePacket.setLength(receiveData.length);
						socket.receive(receivePacket);
						socket.setSoTimeout(0);
						// Skip leading zero bytes of the datagram
						int start = 0;
						for(int i=0;i<receivePacket.getLength();i++) {
							if(receiveData[i] != (byte)(0)) {
								start = i;
								break;
							}
						}
						byte[] trimmedData = new byte[receivePacket.getLength()-start];
						for(int i=start;i<receivePacket.getLength();i++)
							trimmedData[i-start] = receiveData[i];
						String result = new String(trimmedData);
						// The header before the first "/" is "-"-separated: name, port, part
						// index, part count and encryption. The text after "/" is that part's
						// content.
						String[] items = result.substring(0,result.indexOf("/")).split("-");
						int packageId = -1;
						if(foundPackages.size() != 0) {
							for(int i=0; i<foundPackages.size();i++) {
								// A package is identified by sender address and announced port;
								// the address's toString starts with "/", so the slash is cut off.
								if(foundPackages.get(i).host.equals(receivePacket.getAddress().toString().substring(1)) && foundPackages.get(i).port == Integer.parseInt(items[1])) {
									packageId = i;
									break;
								}
							}
							if(packageId == -1) {
								foundPackages.add(new SharedPackage(items[0], receivePacket.getAddress().toString().substring(1), Integer.parseInt(items[1]), Integer.parseInt(items[3]), Integer.parseInt(items[4])));
								foundPackages.get(foundPackages.size()-1).parts[Integer.parseInt(items[2])] = result.substring(result.indexOf("/")+1);
								if(foundPackages.get(foundPackages.size()-1).assemble()) {
									completePackages.add(foundPackages.get(foundPackages.size()-1));
									ready = true;
								}
								System.out.println("Created new full package");
							} else if(foundPackages.get(packageId).parts[Integer.parseInt(items[2])] == null || foundPackages.get(packageId).parts[Integer.parseInt(items[2])].length() < 3) {
								foundPackages.get(packageId).parts[Integer.parseInt(items[2])] = result.substring(result.indexOf("/")+1);
								System.out.println("Added package");
								startTime = System.currentTimeMillis();
								if(foundPackages.get(packageId).assemble()) {
									completePackages.add(foundPackages.get(packageId));
									ready = true;
								}
							} else
								continue;
						} else {
							foundPackages.add(new SharedPackage(items[0], receivePacket.getAddress().toString().substring(1), Integer.parseInt(items[1]), Integer.parseInt(items[3]), Integer.parseInt(items[4])));
							foundPackages.get(foundPackages.size()-1).parts[Integer.parseInt(items[2])] = result.substring(result.indexOf("/")+1);
							if(foundPackages.get(foundPackages.size()-1).assemble()) {
								completePackages.add(foundPackages.get(foundPackages.size()-1));
								ready = true;
							}
							System.out.println("Created new full package");
						}
						startTime = System.currentTimeMillis();
					}
				} catch (Exception e) {} finally {
					try {
						socket.close();
					}catch (Exception e) {}
				}
				stopped = true;
			}
		}));threads.get(threads.size()-1).start();
		while(!ready && !stopped)
			try {Thread.sleep(100);} catch (Exception e) {}
	}
	
	public final void stopListening() {
		stopped = true;
		// Closing the socket makes a receive blocked inside the thread throw, which ends its loop.
		try { socket.close(); } catch (Exception e) {}
		while(threads.size() > 0) {
			threads.get(0).interrupt();
			threads.remove(0);
		}
	}
	
	public final boolean acceptPackage(SharedPackage sharedPackage) {
		if(!sharedPackage.complete)
			return false;
		fileNames = sharedPackage.getFileNames();
		fileSizes = sharedPackage.getFileSizes();
		if(fileNames.length <= 0 || fileNames.length != fileSizes.length)
			return false;
		// For n files the layout has 2n+2 entries: entries n+1 to 2n hold each size and the last
		// holds the total. For sizes {10, 20} it is [0, 0, 0, 10, 20, 30].
		fileOffsets = new long[fileNames.length*2+2];
		fileOffsets[fileNames.length] = 0;
		fileOffsets[fileNames.length*2+1] = 0;
		for(int i=0; i<fileSizes.length;i++) {
			fileOffsets[fileNames.length*2+1] += fileSizes[i];
			fileOffsets[fileNames.length+i+1] = fileSizes[i];
		}
		host = sharedPackage.host;
		encryption = sharedPackage.encryption;
		port = sharedPackage.port;
		return true;
	}
}
