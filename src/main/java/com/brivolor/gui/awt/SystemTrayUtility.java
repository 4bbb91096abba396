/*
 * Keeps a static registry of AWT tray icons under integer ids that the addToSystemTray methods
 * hand out. The other methods take that id to change the icon's tooltip, show a balloon message or
 * take it off the tray. Every read or write of the registry synchronizes on the map itself, so
 * calls from different threads see one consistent set of ids.
 */
package com.brivolor.gui.awt;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.ImageException;
import com.brivolor.imaging.JAIDecoderUtility;

import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;

public class SystemTrayUtility {
    
    /**
     * Maps each Integer tray id to its TrayIcon. Entries are added only by addToSystemTray and
     * removed only by removeFromSystemTray.
     */
    private static HashMap icons = new HashMap();
    /**
     * Ids start at 1 and only ever increase, so an id is not handed out again after its icon is
     * removed.
     */
    private static int nextTrayId = 1;
    
    public static final int MESSAGE_SIMPLE = 0;
    public static final int MESSAGE_INFO = 1;
    public static final int MESSAGE_WARNING = 2;
    public static final int MESSAGE_ERROR = 3;

    private SystemTrayUtility(){
        super();
    }

    /**
     * Any Throwable from the platform check, for example in an environment without AWT support, is
     * reported as unsupported.
     */
    public static boolean isSupported(){
        try{
            return SystemTray.isSupported();
        }
        catch(Throwable t){
            return false;
        }
    }
    
    public static void removeFromSystemTray(int trayId) throws DataResourceException{
        synchronized(icons){
            // An unknown id gives a null icon here, and the map removal below then has nothing to
            // remove.
            TrayIcon ti = (TrayIcon)icons.get(new Integer(trayId));
            SystemTray st = SystemTray.getSystemTray();
            icons.remove(new Integer(trayId));
            st.remove(ti);
        }
    }

    public static int addToSystemTray(String fileName, String title, PopupMenu menu) throws DataResourceException{
        try{
            // A decode failure is rethrown as a DataResourceException so that every add overload
            // fails the same way.
            Image bi = JAIDecoderUtility.decodeAsBuffered(fileName);
            return addToSystemTray(bi, title, menu);
        }
        catch(ImageException ie){
            throw new DataResourceException(ie.getMessage(), ie);
        }
    }
    
    public static int addToSystemTray(Image img, String title, PopupMenu menu) throws DataResourceException{
        // Every handler is empty, so the icon gets a listener that ignores all mouse events and
        // only the popup menu reacts.
        MouseListener mouseListener = new MouseListener() {
            public void mouseClicked(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }
        };
        return addToSystemTray(img, title, menu, mouseListener);
    }

    public static int addToSystemTray(Image img, String title, PopupMenu menu, MouseListener mouseListener) throws DataResourceException{
        synchronized(icons){
            try{
                TrayIcon ti = new TrayIcon(img, title, menu);
                ti.setImageAutoSize(true);
                SystemTray st = SystemTray.getSystemTray();
                // The icon is stored under the current id before the counter moves on. For
                // example, the first call stores the icon under 1, sets the counter to 2 and
                // returns 2 - 1 = 1.
                icons.put(new Integer(nextTrayId), ti);
                nextTrayId++;
                st.add(ti);
                if(mouseListener != null)
                    ti.addMouseListener(mouseListener);
                return nextTrayId - 1;
            }
            catch(Throwable t){
                throw new DataResourceException(t.getMessage(), t);
            }
        }
    }

    public static void setToolTip(int trayId, String toolTip) throws DataResourceException{
        synchronized(icons){
            try{
                TrayIcon ti = (TrayIcon)icons.get(new Integer(trayId));
                // An id with no icon is ignored without an error.
                if(ti == null)
                    return;
                ti.setToolTip(toolTip);
            }
            catch(Throwable t){
                throw new DataResourceException(t.getMessage(), t);
            }
        }
    }

    public static void setMessage(int trayId, String caption, String text, int messageType) throws DataResourceException{
        synchronized(icons){
            try{
                TrayIcon ti = (TrayIcon)icons.get(new Integer(trayId));
                if(ti == null)
                    return;
                // MESSAGE_SIMPLE and any unlisted value fall through to the NONE message type.
                if(messageType == MESSAGE_ERROR)
                    ti.displayMessage(caption, text, TrayIcon.MessageType.ERROR);
                else if(messageType == MESSAGE_INFO)
                    ti.displayMessage(caption, text, TrayIcon.MessageType.INFO);
                else if(messageType == MESSAGE_WARNING)
                    ti.displayMessage(caption, text, TrayIcon.MessageType.WARNING);
                else
                    ti.displayMessage(caption, text, TrayIcon.MessageType.NONE);
            }
            catch(ThreadDeath tdd){
                // ThreadDeath is rethrown as it is, so it is not wrapped like other errors.
                throw tdd;
            }
            catch(Throwable t){
                throw new DataResourceException(t.getMessage(), t);
            }
        }
    }
    
    @Override
    protected void finalize(){
        clear();
    }
    
    public static void clear(){
        try{
            TrayIcon[] ti;
            synchronized(icons){
                // The icons are copied while holding the lock and then removed from the tray
                // outside it. The map itself is left unchanged, and any error is swallowed.
                ti = (TrayIcon[])icons.values().toArray(new TrayIcon[]{});
            }
            if(ti != null){
                SystemTray st = SystemTray.getSystemTray();
                for(int i=0;i<ti.length;i++){
                    if(ti[i] != null)
                        st.remove(ti[i]);
                }
            }
        }
        catch(Throwable t){}
    }
}
