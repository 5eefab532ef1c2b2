/*
 * Derives a per-machine id by hashing a serial with MD5 into 32 lowercase hex characters. The
 * serial is the computer's hardware serial, or a disk-based string on Linux or when the hardware
 * lookup throws. Construction also starts a thread that waits for the main window and opens the
 * license dialog when no license is active and the build is neither headless nor light. toString
 * blocks until the id is set.
 */
package com.welleria.desktopapp;

import com.welleria.desktopapp.util.DesktopUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javafx.application.Platform;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

public class MachineId {

    private String machineId;
    /**
     * Used when the disk lookup fails, so every such machine ends up with the same hash.
     */
    private final String fallbackId = "32746ibds,vpwo34erbqxt,.4379aa#";

    public MachineId(){
        StringBuilder sb = null;
        String serial = null;
        SystemInfo systemInfo = new SystemInfo();

        // prefer hardware id, diskSerial as fallback
        if(DesktopApp.osName == DesktopApp.OS_LINUX) {
            serial = diskSerialFallback(systemInfo);
        }else{
            try{
                serial = systemInfo.getHardware().getComputerSystem().getSerialNumber();
            }catch(Exception e){
                serial = diskSerialFallback(systemInfo);
            }
        }

        sb = new StringBuilder();
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            md.update(serial.getBytes());
            byte[] hashBytes = md.digest();
            for (byte b : hashBytes) {
                // & 0xff avoids sign extension, so byte -1 becomes 255 and prints as "ff". The 16
                // digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        machineId = sb.toString();

        // show License Activation Dialog if needed. The wait for the window runs on its own thread,
        // so the id is handed out at once, also to a command that opens no window.
        if(!DesktopApp.licenseManager.isLicenseActive() && !DesktopApp.headless && !DesktopApp.lightBuild){
            new Thread(() -> {
            while(DesktopApp.mainWindow == null || !DesktopApp.mainWindow.isStarted()){
                DesktopUtils.sleep(20);
            }
            Platform.runLater(() -> DesktopApp.mainWindow.showLicenseDialog());
            }).start();
        }

    }

    private String diskSerialFallback(SystemInfo systemInfo) {
        String serial = null;
        try{
            String STARTING_DELIMITER = "{[";
            String ENDING_DELIMITER = "]}";
            String QUALIFIED_DELIMITER = "]$[";

            OperatingSystem operatingSystem = systemInfo.getOperatingSystem();
            HardwareAbstractionLayer hardware = systemInfo.getHardware();

            String manufacturer = operatingSystem.getManufacturer().trim();
            // Only the first disk store is used. An empty list throws here and leads to
            // fallbackId.
            String diskSerialNumber = hardware.getDiskStores().get(0).getSerial().trim();

            // Manufacturer "M" and disk serial "S" give "{[M]$[S]$[M]$[SS]}".
            String qualifiedSerial = STARTING_DELIMITER;
            qualifiedSerial += manufacturer;
            qualifiedSerial += QUALIFIED_DELIMITER;
            qualifiedSerial += diskSerialNumber;
            qualifiedSerial += QUALIFIED_DELIMITER;
            qualifiedSerial += manufacturer;
            qualifiedSerial += QUALIFIED_DELIMITER;
            qualifiedSerial += diskSerialNumber;
            qualifiedSerial += diskSerialNumber;
            qualifiedSerial += ENDING_DELIMITER;

            serial = qualifiedSerial;
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(serial == null) serial = fallbackId;
        }
        return serial;
    }

    /**
     * Sets the id directly, skipping the hardware lookup and the license dialog.
     */
    public MachineId(String testId){
        this.machineId = testId;
    }

    @Override
    public String toString(){
        // Polls every 2 ms until an id is set.
        while(this.machineId == null){
            DesktopUtils.sleep(2);
        }

        return this.machineId;
    }
}
