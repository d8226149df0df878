/*
 * Drives the WipeMidlet through its screens in MicroEmulator's headless mode by finding commands
 * by label and firing them on the current screen. It then checks the MIDlet's static settings, the
 * records of the wipeconf store and the texts of the progress screen. Screen changes arrive later
 * than the press, so helpers poll the current screen after each press before reading fields. All
 * tests share one running MIDlet, its statics and the system properties. Each restarts the flow
 * through startApp on the shared instance, which is why Close has to run last.
 */
package talvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Runs MobiWipe in MicroEmulator's headless mode and uses it as a person would.
// The tests run in name order: Close ends the MIDlet, so it comes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WipeMidletTest
{
    private static final File driveC = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
    /**
     * The tests expect the wipe to leave no data.tmp behind, whether it succeeded, failed or was
     * cancelled.
     */
    private static final File dataFile = new File(driveC, "data.tmp");

    @BeforeClass
    public static void startPhone() throws Exception
    {
        // The wipe fills all free space of drive C:, which must be a tmpfs of a few MB
        assertTrue("drive C: is not a small tmpfs: " + driveC, driveC.isDirectory() && driveC.getTotalSpace() < 16 * 1024 * 1024);
        // With the system class loader, the WipeMidlet statics the tests read are the ones the
        // running MIDlet writes, and the FileSystem implementation maps file URLs onto driveC.
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "talvatia.WipeMidlet"});
        waitFor(WarningForm.class);
    }

    private static DisplayAccess display()
    {
        // Looked up on each call, so it follows whichever MIDlet the bridge currently holds.
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // A new screen arrives a moment after a press
    private static Displayable waitFor(Class screen) throws InterruptedException
    {
        // Polls every 20 ms for at most ten seconds, so a missing screen fails with its class name
        // instead of hanging the run.
        long end = System.currentTimeMillis() + 10000;
        while (!screen.isInstance(display().getCurrent()) && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        assertTrue(screen.getName() + " is not shown", screen.isInstance(display().getCurrent()));
        return display().getCurrent();
    }

    private static Command command(String label)
    {
        // Only the current screen's commands are searched, and the first equal label wins; null
        // means the label is absent, which ended() relies on while polling for Ok.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++)
        {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) return command;
        }
        return null;
    }

    private static void press(String label)
    {
        Command command = command(label);
        assertNotNull(label + " is not on the screen", command);
        // Fires the command as if the user pressed it, with the current screen as its source.
        display().commandAction(command, display().getCurrent());
    }

    private static SequenceForm openSequence() throws InterruptedException
    {
        // Restarts at the warning screen whatever screen an earlier test left showing.
        WipeMidlet.instance.startApp();
        waitFor(WarningForm.class);
        press("Accept");
        waitFor(InstructionsForm.class);
        press("Next");
        return (SequenceForm) waitFor(SequenceForm.class);
    }

    private static PassesForm openPasses(int contentMode, String customChar) throws InterruptedException
    {
        SequenceForm sequence = openSequence();
        // The fields are set straight on the form; the MIDlet reads and saves them when Next is
        // pressed.
        sequence.modeChoice.setSelectedIndex(contentMode, true);
        sequence.customCharField.setString(customChar);
        press("Next");
        return (PassesForm) waitFor(PassesForm.class);
    }

    private static void setPasses(PassesForm passes, int passMode, String passCount)
    {
        passes.passChoice.setSelectedIndex(passMode, true);
        passes.passField.setString(passCount);
    }

    // Sets the passes and goes Back, which saves them
    private static void setPassesAndGoBack(PassesForm passes, int passMode, String passCount) throws InterruptedException
    {
        // Values are only put in the form here; nothing is saved until a command is pressed.
        setPasses(passes, passMode, passCount);
        press("Back");
        waitFor(SequenceForm.class);
    }

    // Waits for the wipe to end with its Ok command
    private static ProgressForm ended(ProgressForm progress) throws InterruptedException
    {
        // Ok appears on the progress screen only once the wipe is over, so its presence marks the
        // end; a wipe gets up to a minute.
        long end = System.currentTimeMillis() + 60000;
        while (command("Ok") == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        assertNotNull("the wipe has not ended", command("Ok"));
        return progress;
    }

    private static ProgressForm wipe() throws InterruptedException
    {
        press("Start");
        // Ok is awaited on the progress screen itself, since a press of Ok would leave it.
        return ended((ProgressForm) waitFor(ProgressForm.class));
    }

    private static String record(int id) throws Exception
    {
        // With false the store must already exist, so reading before any settings are saved
        // throws; record ids start at 1.
        RecordStore store = RecordStore.openRecordStore("wipeconf", false);
        try
        {
            // The tests read record 2 as the character, 3 as the pass mode and 4 as the pass
            // count.
            assertEquals(4, store.getNumRecords());
            return new String(store.getRecord(id));
        }
        finally
        {
            // Each open is matched by a close, so the MIDlet's own use of the store is not left
            // with an extra open.
            store.closeRecordStore();
        }
    }

    @Test
    public void job1And2StartAcceptAndNextLeadToTheSequence() throws Exception
    {
        openSequence();
    }

    @Test
    public void job3SequenceSavesTheCharacterAndAnEmptyOneAsZero() throws Exception
    {
        openPasses(1, "x");
        assertEquals(1, WipeMidlet.contentMode);
        assertEquals("x", record(2));

        press("Back");
        SequenceForm sequence = (SequenceForm) waitFor(SequenceForm.class);
        // An empty character is saved as "0" when leaving the screen with Back.
        sequence.customCharField.setString("");
        press("Back");
        waitFor(InstructionsForm.class);
        assertEquals("0", WipeMidlet.customChar);
        assertEquals("0", record(2));
    }

    @Test
    public void job4PassesTakeZeroAsOneAndNegativeAsPositive() throws Exception
    {
        // A count of 0 is stored as one pass.
        setPassesAndGoBack(openPasses(1, "x"), 1, "0");
        assertEquals(1, WipeMidlet.passCount);

        press("Next");
        // A count of -5 becomes 5, and in pass mode 1 totalPasses follows the count.
        setPassesAndGoBack((PassesForm) waitFor(PassesForm.class), 1, "-5");
        assertEquals(5, WipeMidlet.totalPasses);
        assertEquals("5", record(4));

        press("Next");
        // In pass mode 0 the count is ignored: one pass is run and record 3 holds "0".
        setPassesAndGoBack((PassesForm) waitFor(PassesForm.class), 0, "5");
        assertEquals(1, WipeMidlet.totalPasses);
        assertEquals("0", record(3));

        press("Next");
        // An empty count also becomes one pass.
        setPassesAndGoBack((PassesForm) waitFor(PassesForm.class), 0, "");
        assertEquals(1, WipeMidlet.passCount);
    }

    @Test
    public void job5WipeFillsTheFreeSpaceAndGivesItBack() throws Exception
    {
        // Measured first so the test can check that deleting data.tmp gives back every byte the
        // wipe took.
        long free = driveC.getUsableSpace();
        setPasses(openPasses(1, "w"), 1, "2");
        ProgressForm progress = wipe();
        assertEquals("Pass 2 of 2", progress.passItem.getText());
        assertEquals("Sequence generated", progress.statusItem.getText());
        assertEquals("Deleted information wiped successfully", progress.detailItem.getText());
        assertFalse(dataFile.exists());
        assertEquals(free, driveC.getUsableSpace());

        // Pass mode 0 runs a single pass even with a count of 2.
        setPasses(openPasses(0, "w"), 0, "2");
        progress = wipe();
        assertEquals("Pass 1 of 1", progress.passItem.getText());
        assertEquals("Deleted information wiped successfully", progress.detailItem.getText());
        assertFalse(dataFile.exists());
        // Ok after a finished wipe returns to the instructions.
        press("Ok");
        waitFor(InstructionsForm.class);
    }

    @Test
    public void job6CancelAbortsTheWipe() throws Exception
    {
        setPasses(openPasses(1, "c"), 1, "3");
        press("Start");
        ProgressForm progress = (ProgressForm) waitFor(ProgressForm.class);
        // Cancel is pressed while three passes are still to run, yet the screen still ends with
        // Ok.
        press("Cancel");
        ended(progress);
        assertEquals("Aborted by user", progress.detailItem.getText());
        assertFalse(dataFile.exists());
    }

    @Test
    public void job7RefusalsOfTheCardAnEmptyPathAndAFileError() throws Exception
    {
        try
        {
            // A private folder on drive E: is refused with the install-in-memory message.
            System.setProperty("fileconn.dir.private", "file:///e/private/");
            openPasses(1, "r");
            assertEquals("Error(s) encountered! Aborting...\nDetails:\nThe application MUST be installed ONLY in the memory of the device!", wipe().detailItem.getText());

            // An empty or missing private path is reported in passItem, with the status line above
            // it.
            System.setProperty("fileconn.dir.private", "");
            openPasses(1, "r");
            ProgressForm progress = wipe();
            assertEquals("Error(s) encountered! Aborting...", progress.statusItem.getText());
            assertEquals("Details:\nCan't get application path", progress.passItem.getText());

            System.clearProperty("fileconn.dir.private");
            openPasses(1, "r");
            assertEquals("Details:\nCan't get application path", wipe().passItem.getText());

            // A phone without a memory card
            System.setProperty("fileconn.dir.private", "file:///c/");
            // Without a memory card property, or with only the bare root, a private folder on C:
            // passes the check and one pass completes.
            System.clearProperty("fileconn.dir.memorycard");
            setPasses(openPasses(1, "r"), 0, "1");
            assertEquals("Deleted information wiped successfully", wipe().detailItem.getText());
            System.setProperty("fileconn.dir.memorycard", "file:///");
            setPasses(openPasses(1, "r"), 0, "1");
            assertEquals("Deleted information wiped successfully", wipe().detailItem.getText());

            // A private folder that does not exist ends in an error; only the start of its text is
            // checked.
            System.setProperty("fileconn.dir.private", "file:///c/missing/");
            openPasses(1, "r");
            progress = wipe();
            assertEquals("Error(s) encountered! Aborting...", progress.statusItem.getText());
            assertTrue(progress.detailItem.getText(), progress.detailItem.getText().startsWith("Details:\n"));
        }
        finally
        {
            // Restores the paths later tests rely on even when an assertion above has failed.
            System.setProperty("fileconn.dir.private", "file:///c/");
            System.setProperty("fileconn.dir.memorycard", "file:///e/");
        }
    }

    @Test
    public void job8SettingsAreLoadedOnANewStart() throws Exception
    {
        setPassesAndGoBack(openPasses(0, "q"), 1, "7");
        // The statics are overwritten so the checks below can only pass if the values are read
        // back from the store.
        WipeMidlet.contentMode = 1;
        WipeMidlet.customChar = "z";
        WipeMidlet.passMode = 0;
        WipeMidlet.passCount = 3;

        // Building a WarningForm loads the saved settings, as a new start would.
        new WarningForm();
        assertEquals(0, WipeMidlet.contentMode);
        assertEquals("q", WipeMidlet.customChar);
        assertEquals(1, WipeMidlet.passMode);
        assertEquals(7, WipeMidlet.passCount);
    }

    @Test
    public void lastCloseEndsTheMidlet() throws Exception
    {
        WipeMidlet.instance.startApp();
        waitFor(WarningForm.class);
        // Close clears the shared instance, so no test can run after this one.
        press("Close");
        assertNull(WipeMidlet.instance);
        // The phone has taken the MIDlet off and shows its launcher
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof WipeMidlet);
    }
}
