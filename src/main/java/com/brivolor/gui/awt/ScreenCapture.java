package com.brivolor.gui.awt;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.ImageException;
import com.brivolor.imaging.ImageFormat;
import com.brivolor.imaging.ImageUtility;
import com.brivolor.imaging.JAIEncoderUtility;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.ConsoleProcessExecutor;
import com.brivolor.io.FileUtility;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * This class provides screen capture.
 */
public class ScreenCapture {
    
    /**
     * The robot captures from currentDevice, and captureScreen(dev, rect) replaces it whenever a
     * different device is asked for. A null currentDevice means the first screen device.
     */
    Robot robot = null;
    GraphicsDevice currentDevice = null;
    String nativeApplicationPath = null;
    ConsoleProcessExecutor nativeProcess = null;

    /**
     * Constructor. Create a new robot object.
     * 
     */
    public ScreenCapture(){
        super();
        try {
            // Creates a robot for the default screen. A failure is rethrown unchecked, carrying
            // only the original message.
            this.robot = new Robot();
        }
        catch(Exception ex){
            throw new RuntimeException(ex.getMessage());
        }
    }

    public void setNativeApplicationPath(String value){
        nativeApplicationPath = value;
    }

    public String getNativeApplicationPath(){
        return nativeApplicationPath;
    }
    
    /**
     * Get the robot.
     * 
     * @return The robot.
     */
    public Robot getRobot(){
        return robot;
    }
    
    /**
     * Set the current device number.
     * 
     * @param value The desired new value.
     */
    public void setCurrentDeviceNumber(int value){
        // An index at or past the device count falls back to the first device. A failure to build
        // the robot is logged and not thrown.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        if(value >= gs.length)
            currentDevice = gs[0];
        else
            currentDevice = gs[value];
        try {
            robot = new Robot(currentDevice);
        } catch (AWTException e) {
            Engine.log(e);
        }
    }
    
    /**
     * Get the current device number.
     * 
     * @return The current device number.
     */
    public int getCurrentDeviceNumber(){
        // Returns 0 when no device was ever chosen. Returns -1 when the chosen device, compared by
        // identity, is no longer among the screen devices.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        if(currentDevice == null)
            return 0;
        else{
            for(int i=0;i<gs.length;i++){
                if(gs[i] == currentDevice)
                    return i;
            }
        }
        return -1;
    }
    
    /**
     * Capture the screen and store the image into a file.
     * 
     * @param directory The directory where to store the image.
     * @param fileName File name (without extension).
     * @param durationInMilliseconds How long to capture in milliseconds.
     * @return An array of all of the files created.
     * @throws ImageException An error occurred somewhere.
     */
    public String[] captureScreenToFiles(String directory, String fileName, int durationInMilliseconds) throws ImageException{
        return captureScreenToFiles(directory, fileName, durationInMilliseconds, ImageFormat.JPEG);
    }

    /**
     * Capture the screen and store the image into a file.
     * 
     * @param directory The directory where to store the image.
     * @param fileName File name (without extension).
     * @param durationInMilliseconds How long to capture in milliseconds.
     * @param imf The image format to use for writing.
     * @return An array of all of the files created.
     * @throws ImageException An error occurred somewhere.
     */
    public String[] captureScreenToFiles(String directory, String fileName, int durationInMilliseconds, ImageFormat imf) throws ImageException{
        return captureScreenToFiles(directory, fileName, durationInMilliseconds, imf, null);
    }

    /**
     * Capture the screen and store the image into a file.
     * 
     * @param directory The directory where to store the image.
     * @param fileName File name (without extension).
     * @param durationInMilliseconds How long to capture in milliseconds.
     * @param imf The image format to use for writing.
     * @param screenCoordinates The area of the screen to capture, or null is whole screen.
     * @return An array of all of the files created.
     * @throws ImageException An error occurred somewhere.
     */
    public String[] captureScreenToFiles(String directory, String fileName, int durationInMilliseconds, ImageFormat imf, Rectangle screenCoordinates) throws ImageException{
        // A null format means JPEG.
        if(imf == null)
            imf = ImageFormat.JPEG;
        String f = null;
        // With a zero or negative duration, one image of the whole first screen device is written
        // without an index suffix, for example dir/shot.jpg.
        if(durationInMilliseconds <= 0){
            BufferedImage bi = captureScreen();
            f = directory + File.separator + fileName + "." + imf.getFileExtension();
            JAIEncoderUtility.encodeToFile(bi, imf, f);
            bi.flush();
            String res[] = new String[1];
            res[0] = f;
            return res;
        }
        else{
            // The time check comes after the capture, so at least one frame is always written.
            // Frames are named fileName-0, fileName-1 and so on.
            ArrayList results = new ArrayList();
            long start = System.currentTimeMillis();
            int i=0;
            ImageFormat tmpFormat = imf;
            String tempDir = null;
            // Multi-frame formats are written first as single PNG frames in the temp directory.
            // They are combined into one file after the loop.
            if(imf==ImageFormat.PDF || imf==ImageFormat.MULTI_PAGE_TIFF || imf==ImageFormat.ANIMATED_GIF){
                tmpFormat = ImageFormat.PNG;
                tempDir = FileUtility.getTempDirectory();
            }
            while(true){
                BufferedImage bi = null;
                if(screenCoordinates != null){
                    bi = captureScreen(currentDevice, screenCoordinates);
                }
                else{
                    bi = (currentDevice == null) ? captureScreen() : captureScreen(currentDevice);
                }
                try{
                    if(tempDir != null){
                        f = tempDir + File.separator + fileName + "-" + i + "." + tmpFormat.getFileExtension();
                    }
                    else{
                        f = directory + File.separator + fileName + "-" + i + "." + tmpFormat.getFileExtension();
                    }
                    JAIEncoderUtility.encodeToFile(bi, tmpFormat, f);
                    results.add(f);
                }
                finally{
                    // The image is flushed even when encoding throws.
                    bi.flush();
                }
                i++;
                // With a duration of 1000, the loop ends after the first frame finished at or
                // after start + 1000 ms. Frames are spaced by a 10 ms pause plus the time to
                // capture and encode.
                long now = System.currentTimeMillis();
                if(now >= start + durationInMilliseconds)
                    break;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the capture early, and the frames written so far are still
                    // returned.
                    break;
                }
            }
            String files[] = (String[])results.toArray(new String[]{});
            // oldFiles keeps the frame paths, so the finally blocks below can delete them after
            // files has been replaced by the combined file.
            String oldFiles[] = files;
            // The combined file is directory/fileName with the format's extension. The frames are
            // deleted whether or not combining succeeds, and delete errors are ignored.
            if(imf==ImageFormat.MULTI_PAGE_TIFF){
                try{
                    f = directory + File.separator + fileName + "." + imf.getFileExtension();
                    JAIEncoderUtility.encodeMultiPageTiffToFile(files, f);
                    files = new String[1];
                    files[0] = f;
                }
                finally{
                    // Remove the temporary single page images.
                    for(int z=0;z<oldFiles.length;z++){
                        try{
                            FileUtility.delete(oldFiles[z], false);
                        } catch (IOException e) {
                        }
                    }
                }
            }
            else if(imf==ImageFormat.PDF){
                try{
                    f = directory + File.separator + fileName + "." + imf.getFileExtension();
                    JAIEncoderUtility.encodePDFToFile(files, f);
                    files = new String[1];
                    files[0] = f;
                }
                finally{
                    for(int z=0;z<oldFiles.length;z++){
                        try{
                            FileUtility.delete(oldFiles[z], false);
                        } catch (IOException e) {
                        }
                    }
                }
            }
            else if(imf==ImageFormat.ANIMATED_GIF){
                try{
                    f = directory + File.separator + fileName + "." + imf.getFileExtension();
                    JAIEncoderUtility.encodeAnimatedGifToFile(files, f);
                    files = new String[1];
                    files[0] = f;
                }
                finally{
                    for(int z=0;z<oldFiles.length;z++){
                        try{
                            FileUtility.delete(oldFiles[z], false);
                        } catch (IOException e) {
                        }
                    }
                }
            }
            // For single-frame formats, this is every frame path written into directory.
            return files;
        }
    }

    /**
     * Capture the screen and write the image to an output stream.
     * 
     * @param os Where to store the image.
     * @param imf The image format to use for writing.
     * @throws ImageException An error occurred somewhere.
     */
    public void captureScreenToOutputStream(OutputStream os, ImageFormat imf) throws ImageException{
        // An empty colorFormat and a null compressionLevel mean no color conversion and no change
        // to compression.
        captureScreenToOutputStream(os, imf, "", null);
    }

    /**
     * Capture the screen and write the image to an output stream.
     * 
     * @param os Where to store the image.
     * @param imf The image format to use for writing.
     * @param colorFormat The color format to convert the image to.
     * @param compressionLevel The compression level to use (0-1).
     * @throws ImageException An error occurred somewhere.
     */
    public void captureScreenToOutputStream(OutputStream os, ImageFormat imf, String colorFormat, String compressionLevel) throws ImageException{
        // The bounds are those of the current device, or of the first screen device when none was
        // chosen.
        Rectangle rec = null;
        if(currentDevice==null){
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] gs = ge.getScreenDevices();
            rec = gs[0].getDefaultConfiguration().getBounds();
        }
        else{
            rec = currentDevice.getDefaultConfiguration().getBounds();
        }
        captureScreenToOutputStream(os, imf, rec, colorFormat, compressionLevel);
    }

    /**
     * Errors from destroying the process are ignored. Clearing the reference makes the next
     * capture start a fresh process.
     */
    public void stopNativeApplication(){
        if(nativeProcess != null){
            try{
                nativeProcess.destroy();
            }
            catch(Throwable t){
                
            }
            nativeProcess = null;
        }
    }
    
    /**
     * Capture the screen and write the image to an output stream.
     * 
     * @param os Where to store the image.
     * @param imf The image format to use for writing.
     * @param screenCoordinates The area of the screen to capture.
     * @param colorFormat The color format to convert the image to.
     * @param compressionLevel The compression level to use (0-1).
     * @throws ImageException An error occurred somewhere.
     */
    public void captureScreenToOutputStream(OutputStream os, ImageFormat imf, Rectangle screenCoordinates, String colorFormat, String compressionLevel) throws ImageException{
        if(imf == null)
            imf = ImageFormat.JPEG;
        if(nativeApplicationPath == null){
            BufferedImage bi = captureScreen(currentDevice, screenCoordinates);
            // convertColor may return the same image. The old one is flushed only when a new image
            // came back, so the image about to be encoded is never flushed.
            if(colorFormat != null && colorFormat.length() > 0){
                BufferedImage newi = ImageUtility.convertColor(bi, colorFormat);
                if(newi != bi){
                    bi.flush();
                    bi = newi;
                }
            }
            // The level is applied only for JPEG. A value that does not parse as a float is
            // ignored.
            if(compressionLevel != null && compressionLevel.length() > 0 && imf == ImageFormat.JPEG){
                try{
                    float cl = Float.parseFloat(compressionLevel);
                    JAIEncoderUtility.setJPEGCompression(cl);
                }
                catch(Exception ex){
                    
                }
            }
            byte[] res = JAIEncoderUtility.encode(bi, imf);
            try{
                // The stream is flushed but not closed, because the caller owns it.
                os.write(res);
                os.flush();
            }
            catch(IOException ioe){
               throw new ImageException(ioe.getMessage(), ioe);
            }
        }
        else{
            // The native application gets its options as arguments: -imageFormat, then
            // -colorFormat and -compressionLevel when given. The first call starts it, and later
            // calls ask for another image by writing "next" to its input.
            String program = nativeApplicationPath;
            String parameters[] = null;
            if(imf != null){
                if(parameters == null)
                    parameters = new String[0];
                String np[] = new String[]{"-imageFormat", imf.toString()};
                parameters = (String[])ArrayUtility.appendToArray(parameters, np);
            }
            if(colorFormat != null && colorFormat.length() > 0){
                if(parameters == null)
                    parameters = new String[0];
                String np[] = new String[]{"-colorFormat", colorFormat};
                parameters = (String[])ArrayUtility.appendToArray(parameters, np);
            }
            if(compressionLevel != null && compressionLevel.length() > 0){
                if(parameters == null)
                    parameters = new String[0];
                String np[] = new String[]{"-compressionLevel", compressionLevel};
                parameters = (String[])ArrayUtility.appendToArray(parameters, np);
            }
            ConsoleProcessExecutor cpe = null;
            Process proc = null;
            if(nativeProcess == null){
                cpe = new ConsoleProcessExecutor(program, parameters);
                cpe.setWriteToStandardStream(true);
                try{
                    cpe.start(false);
                    proc = cpe.getProcess();
                    nativeProcess = cpe;
                }
                catch(DataResourceException dre){
                    // Fall back to capturing without the native application.
                    nativeApplicationPath = null;
                    Engine.log(dre);
                    captureScreenToOutputStream(os, imf, screenCoordinates, colorFormat, compressionLevel);
                    return;
                }
            }
            else{
                cpe = nativeProcess;
                proc = cpe.getProcess();
                // The process is kept between calls. "next" is written without a line terminator.
                OutputStream procOS = proc.getOutputStream();
                byte next[] = "next".getBytes();
                try{
                    procOS.write(next);
                    procOS.flush();
                }
                catch(IOException ioe){
                    // Ending the process makes the next capture start a new one.
                    stopNativeApplication();
                    throw new ImageException(ioe.getMessage(), ioe);
                }
            }
            InputStream is = proc.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            byte[] size = new byte[4];
            int realSize = 0;
            try{
                // Each reply is a 4-byte length followed by the image bytes. For example, header
                // bytes 00 00 10 00 give 4096.
                new DataInputStream(is).readFully(size);
                // Big-endian image length sent ahead of the image data.
                realSize = (size[0] << 24) | (size[1] & 0xff) << 16 | (size[2] & 0xff) << 8 | (size[3] & 0xff);
            }
            catch(IOException ioe){
                stopNativeApplication();
                throw new ImageException(ioe.getMessage(), ioe);
            }
            // Reading stops once total reaches realSize, or when the process output ends.
            int total = 0;
            try{
                while (true) {
                    int res = is.read(buffer, 0, buffer.length);
                    if (res < 0)
                        break;
                    else if (res > 0) {
                        total += res;
                        baos.write(buffer, 0, res);
                        if(total >= realSize){
                            break;
                        }
                    }
                }
            }
            catch(IOException ioe){
                stopNativeApplication();
                throw new ImageException(ioe.getMessage(), ioe);
            }
            byte res[] = baos.toByteArray();
            try{
                os.write(res);
            }
            catch(IOException ioe){
               throw new ImageException(ioe.getMessage(), ioe);
            }
        }
    }

    /**
     * Capture the screen.
     * 
     * @return The screen captured as a buffered image.
     */
    public BufferedImage captureScreen(){
        // Always captures the full bounds of the first screen device.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        return captureScreen(gs[0]);
    }
    
    /**
     * Capture the screen.
     * 
     * @param dev The desired GraphicsDevice to capture.
     * @return The screen captured as a buffered image.
     */
    public BufferedImage captureScreen(GraphicsDevice dev){
        Rectangle rec = dev.getDefaultConfiguration().getBounds();
        return captureScreen(dev, rec);
    }
    
    /**
     * Capture the screen.
     * 
     * @param dev The desired GraphicsDevice to capture, or null for the first device.
     * @param screenCoordinates The area of the screen to capture.
     * @return The screen captured as a buffered image.
     */
    public BufferedImage captureScreen(GraphicsDevice dev, Rectangle screenCoordinates){
        // A null device means the first screen device.
        if(dev == null){
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] gs = ge.getScreenDevices();
            dev = gs[0];
        }
        // The robot is rebuilt only when the device differs by identity. currentDevice changes
        // only after the new robot exists, so on failure it keeps its earlier value.
        if(currentDevice != dev){
            try {
                robot = new Robot(dev);
                currentDevice = dev;
            } catch (AWTException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
        // The rectangle is in screen coordinates. Robot rejects a zero or negative width or height
        // with IllegalArgumentException.
        return robot.createScreenCapture(screenCoordinates);
    }
}
