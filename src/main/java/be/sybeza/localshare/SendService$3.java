package be.sybeza.localshare;

import android.app.Notification;

final class SendService$3 implements Runnable {

    final SendService service;
    SendService$3(SendService service) {

        this.service = service;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        int pastProg = 0;
        while (SendService.sending && !SendService.stopped) {
            try {
                if (pastProg < (SendService.progress[(SendService.progress.length / 2) - 1] * 100 / SendService.progress[(SendService.progress.length - 1)])) {
                    pastProg = (int) (SendService.progress[(SendService.progress.length / 2) - 1] * 100 / SendService.progress[(SendService.progress.length - 1)]);
                    service.notificationBuilder.setProgress(100, pastProg, false);
                    service.notificationBuilder.setContentText(MainActivity.formatSize(SendService.progress[(SendService.progress.length / 2) - 1], MainActivity.sizeTier(SendService.progress[(SendService.progress.length - 1)])) + "/" + MainActivity.formatSize(SendService.progress[(SendService.progress.length - 1)], 0));
                    Notification notification = service.notificationBuilder.build();
                    if (!SendService.stopped) {
                        service.notificationManager.notify(1, notification);
                    }
                    Thread.sleep(1000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        }
        System.out.println("end of thread");
    }
}
