/*
 * Holds the MIDlet entry point, keeps the settings shared by every form as public statics, and
 * persists them in a record store. The constructor builds the warning form and publishes the
 * instance. startApp shows that form, and the forms use instance to reach the display and exit to
 * end the application. Settings are written as four text records in a fixed order and are read
 * back only when exactly four records exist.
 */
package talvatia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class WipeMidlet extends MIDlet
{
    private WarningForm firstForm;
    public static WipeMidlet instance;
    /**
     * These defaults hold until loadSettings finds a valid store: custom character "0", Once mode,
     * and three passes for Custom.
     */
    public static int contentMode = 1;
    public static String customChar = "0";
    public static int passMode = 0;
    public static int passCount = 3;
    /**
     * totalPasses is not stored; PassesForm derives it from passMode and passCount before the wipe
     * starts.
     */
    public static int totalPasses;

    public WipeMidlet()
    {
        firstForm = new WarningForm();
        instance = this;
    }

    public void startApp() {
        Display display = Display.getDisplay(this);
        display.setCurrent(firstForm);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * instance is set to null after the platform is notified, so it must not be used once exit has
     * run.
     */
    public static void exit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    // The store is recreated so the four settings always occupy records 1 to 4
    public static void saveSettings () throws RecordStoreException
    {
        RecordStore recordStore;
        // Opening with create set to true makes sure the store exists, so the following
        // deleteRecordStore has something to delete on the first save.
        recordStore = RecordStore.openRecordStore("wipeconf", true);
        recordStore.closeRecordStore();

        RecordStore.deleteRecordStore("wipeconf");
        recordStore = RecordStore.openRecordStore("wipeconf", true);
        try
        {
            // Records are added as contentMode, customChar, passMode and passCount, and
            // loadSettings reads IDs 1 to 4 in the same order.
            byte[] byteData = String.valueOf(contentMode).getBytes();
            recordStore.addRecord(byteData, 0, byteData.length); 
            byteData = customChar.getBytes();
            recordStore.addRecord(byteData, 0, byteData.length); 
            byteData = String.valueOf(passMode).getBytes();
            recordStore.addRecord(byteData, 0, byteData.length); 
            byteData = String.valueOf(passCount).getBytes();
            recordStore.addRecord(byteData, 0, byteData.length); 

            byteData = null;
        }
        finally
        {
            recordStore.closeRecordStore();
        }
        recordStore = null;
    }

    public static void loadSettings () throws RecordStoreException 
    {
        RecordStore recordStore;
        recordStore = RecordStore.openRecordStore("wipeconf", true);
        byte[] byteData;
        // Any count other than four, including the empty store just created on a first run,
        // deletes the store and keeps the defaults.
        if (recordStore.getNumRecords() != 4)
        {
            if (recordStore != null) recordStore.closeRecordStore();
            recordStore = null;

            RecordStore.deleteRecordStore("wipeconf");
        }
        else
        {
            byteData = recordStore.getRecord(1);
            // Each record is decoded as text in the default encoding, and numeric settings are
            // parsed back from their decimal form.
            if (byteData != null) contentMode = Integer.parseInt(new String(byteData));

            byteData = recordStore.getRecord(2);
            if (byteData != null) customChar = new String(byteData);

            byteData = recordStore.getRecord(3);
            if (byteData != null) passMode = Integer.parseInt(new String(byteData));

            byteData = recordStore.getRecord(4);
            if (byteData != null) passCount = Integer.parseInt(new String(byteData));

            if (recordStore != null) recordStore.closeRecordStore();
            recordStore = null;
        }
    }
}
