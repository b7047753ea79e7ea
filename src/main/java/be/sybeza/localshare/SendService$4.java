package be.sybeza.localshare;

final class SendService$4 implements Runnable {

    final SendService service;
    final boolean progressUpdating[];
    final int fileIndex;
    final int bytesSetAway[];
    SendService$4(SendService service, boolean[] progressUpdating, int finalFiles, int bytesSetAway[]) {
        this.service = service;
        this.progressUpdating = progressUpdating;
        this.fileIndex = finalFiles;
        this.bytesSetAway = bytesSetAway;
    }

    @Override
    public final void run() {
        long startProgress = SendService.progress[(SendService.fileNames.length)];
        while(progressUpdating[0]) {
            SendService.progress[(fileIndex)] = CountingOutputStream.bytesWritten;
            SendService.progress[(SendService.fileNames.length)] = CountingOutputStream.bytesWritten + startProgress;
            try{Thread.sleep(10);}catch (Exception ex){ }
        }
        SendService.progress[(fileIndex)] = CountingOutputStream.bytesWritten;
        SendService.progress[(SendService.fileNames.length)] = startProgress + CountingOutputStream.bytesWritten;
        int written = CountingOutputStream.bytesWritten;
        CountingOutputStream.bytesWritten -= written;
        bytesSetAway[0] += written;
        System.out.println("Sent: " + bytesSetAway[0]);
        System.out.println("Expected: " + SendService.progress[(SendService.fileNames.length)+1 + fileIndex]);
    }
}
