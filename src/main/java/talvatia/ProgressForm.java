/*
 * Runs the wipe and reports its progress. Construction schedules a WipeTask on the form's own
 * timer. For each pass, that task fills the volume holding the application's private directory
 * with a temporary file until no free space is left, then deletes the file. While a pass runs, two
 * helper tasks animate trailing dots on the status and detail lines on separate one-second timers.
 * The wipe thread and the UI thread share the cancelled flag, the timer fields and the string
 * items; Cancel only sets the flag, and the loop checks it between steps. When the task ends it
 * replaces Cancel with Ok, which returns to InstructionsForm.
 */
package talvatia;

import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class ProgressForm extends Form implements CommandListener
{
    /**
     * mainTimer runs the WipeTask. The task sets it to null when it finishes, and commandAction
     * uses that null to tell whether the wipe is over.
     */
    public Timer mainTimer;
    public Timer statusTimer;
    public Timer detailTimer;
    /**
     * The task fields are cleared to null once their timers are cancelled, so a non-null field
     * means that work is still scheduled.
     */
    private WipeTask wipeTask;
    private StatusDotsTask statusTask;
    private DetailDotsTask detailTask;
    StringItem startItem;
    /**
     * passItem shows the pass number, statusItem the buffer stage and detailItem the writing stage
     * or the final outcome.
     */
    StringItem passItem;
    StringItem statusItem;
    StringItem detailItem;
    /**
     * Set by Cancel on the UI thread and polled by WipeTask during buffer filling and between
     * writes; once true it stays true for this form.
     */
    boolean cancelled;
    /**
     * A new Random for each form supplies the bytes when random content is chosen.
     */
    Random random;

    private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
    private static final Command okCommand = new Command("Ok", Command.SCREEN, 0);

    /**
     * Performs every pass within a single run call, updating the form's items, timers and commands
     * from the timer thread.
     */
    static class WipeTask extends TimerTask
    {
        private final ProgressForm form;

        WipeTask(ProgressForm form)
        {
            this.form = form;
        }

        public void run()
        {
            // The separator is used to terminate the directory path; any value that is not exactly
            // one character falls back to a slash.
            String separator = System.getProperty("file.separator");
            if (separator.length() != 1)
            {
                separator = "/";
            }

            boolean error = false;
            String errorText = "";
            boolean cardError = false;
            String cardErrorText = "The application MUST be installed ONLY in the memory of the device!";
            // fileconn.dir.private is the platform's URL for this application's private folder; if
            // it is absent, nothing is written and the final else reports the path error.
            String phonePath = System.getProperty("fileconn.dir.private");
            if(phonePath != null && phonePath.length() > 0)
            {
                // The separator is added only when the path doesn't already end with it, so
                // data.tmp is created inside the folder.
                if(phonePath.charAt(phonePath.length() - 1) != separator.charAt(0)) phonePath = phonePath + separator;
                String cardPath = System.getProperty("fileconn.dir.memorycard");
                // The private directory lying on the memory card means the application is installed there
                if(cardPath != null && cardPath.length() >= 10 && phonePath.substring(0, 10).equals(cardPath.substring(0, 10))) cardError = true;
                // The card check compares only the first ten characters of both URLs; a missing
                // card path, or one shorter than ten characters, leaves cardError false and the
                // wipe goes ahead.
                if(cardError == false)
                {
                    // Passes run from 1 to totalPasses. Each one creates, fills and deletes the
                    // temporary file, and an error, a cancel or leftover free space breaks out of
                    // the loop.
                    for(int i=1; i<=WipeMidlet.totalPasses; i++)
                    {
                        form.detailItem.setText("");
                        form.statusItem.setText("");
                        form.passItem.setText("Pass " + i + " of " + WipeMidlet.totalPasses);
                        // error and errorText are reset at the start of each pass so that messages
                        // from an earlier pass don't carry over.
                        error = false;
                        errorText = "";
                        long availableSize = 0;
                        // The cap of one million bytes bounds the single buffer allocation on
                        // devices with a lot of free space.
                        int maxBufSize = 1000000;
                        FileConnection fc = null;
                        try
                        {
                            // An existing data.tmp is deleted and created again, so each pass
                            // starts from an empty file.
                            fc = (FileConnection)Connector.open(phonePath + "data.tmp", Connector.READ_WRITE);
                            if(fc.exists())
                            {
                                fc.delete();
                            }
                            fc.create();
                            // availableSize is read after the file exists, and it is the number of
                            // bytes this pass tries to write.
                            availableSize = fc.availableSize();
                        }
                        catch(Exception e)
                        {
                            error = true;
                            errorText = e.toString() + "\n";
                        }
                        if(error == true)
                        {
                            // If opening or creating the file failed, the file is removed and the
                            // connection closed when possible, and any further exceptions are
                            // appended to the details.
                            if(fc != null && fc.isOpen())
                            {
                                try
                                {
                                    if(fc.exists())
                                    {
                                        fc.delete();
                                    }
                                }
                                catch(Exception e)
                                {
                                    errorText += e.toString() + "\n";
                                }
                                try
                                {
                                    fc.close();
                                }
                                catch(Exception e)
                                {
                                    errorText += e.toString() + "\n";
                                }
                            }
                            // Cancel is withdrawn because nothing is running any more; the break
                            // leads to the shared cleanup below the loop, which adds Ok.
                            form.removeCommand(cancelCommand);
                            form.statusItem.setText("Error(s) encountered! Aborting...");
                            form.detailItem.setText("Details:\n" + errorText);
                            break;
                        }
                        else
                        {
                            form.statusItem.setText("Generating sequence\nPlease, wait");
                            form.statusTimer = new Timer();
                            form.statusTask = new StatusDotsTask(form);
                            // The dots start 10 ms later and tick once a second while the buffer
                            // is being filled.
                            form.statusTimer.scheduleAtFixedRate(form.statusTask, 10, 1000);

                            byte[] streamBytes = null;
                            OutputStream outputStream = null;
                            // Buffer size: the largest power of ten not above the free space, capped at maxBufSize
                            String availableDigits = String.valueOf(availableSize);
                            // Example: 52,345 free bytes has 5 digits, so the loop multiplies four
                            // times and bufSize becomes 10,000. With 12 digits the product exceeds
                            // 1,000,000 and is clamped. Fewer than 10 free bytes gives a 1-byte
                            // buffer.
                            int bufSize = 1;
                            for(int j=1; j<availableDigits.length(); j++)
                            {
                                bufSize *= 10;
                                if(bufSize > maxBufSize)
                                {
                                    bufSize = maxBufSize;
                                    break;
                                }
                            }

                            streamBytes = new byte[bufSize];
                            // contentMode 1 repeats the first byte of the custom character's
                            // default encoding; any other mode fills the buffer with random
                            // values.
                            if(WipeMidlet.contentMode == 1)
                            {
                                byte[] customCharBytes = WipeMidlet.customChar.getBytes();
                                for(int j=0; j<streamBytes.length; j++)
                                {
                                    // cancelled is checked on every byte, so a cancel takes effect
                                    // at once even for a large buffer; a partly filled buffer is
                                    // then never written.
                                    if(form.cancelled)
                                    {
                                        break;
                                    }
                                    streamBytes[j] = customCharBytes[0];
                                }
                                customCharBytes = null;
                            }
                            else
                            {
                                for(int j=0; j<streamBytes.length; j++)
                                {
                                    if(form.cancelled)
                                    {
                                        break;
                                    }
                                    // nextInt(254) + 1 yields 1 to 254 before the cast, so the
                                    // random fill never contains the value 0.
                                    streamBytes[j] = (byte)(form.random.nextInt(254) + 1);
                                }
                            }

                            // The status dots stop once the buffer is ready or filling has been
                            // cancelled.
                            if(form.statusTimer != null)
                            {
                                form.statusTimer.cancel();
                                form.statusTimer = null;
                            }
                            form.statusTask = null;

                            // The writing stage runs only if no cancel arrived while the buffer
                            // was being filled; otherwise the file is deleted straight away below.
                            if(!form.cancelled)
                            {
                                form.statusItem.setText("Sequence generated");
                                form.detailItem.setText("Wiping deleted information\nPlease, wait");
                                form.detailTimer = new Timer();
                                form.detailTask = new DetailDotsTask(form);
                                form.detailTimer.scheduleAtFixedRate(form.detailTask, 10, 1000);

                                // Fill all free space with the temporary file
                                long iterations = availableSize / streamBytes.length;
                                // Example: with 2,500,000 free bytes the buffer is 1,000,000, so
                                // two full writes are made, then a final write of 500,000, leaving
                                // availableSize at 0.
                                try
                                {
                                    outputStream = fc.openOutputStream();
                                    if(outputStream != null)
                                    {
                                        for(long j=1; j<=iterations; j++)
                                        {
                                            outputStream.write(streamBytes, 0, streamBytes.length);
                                            availableSize -= streamBytes.length;
                                            if(form.cancelled) break;
                                        }
                                        // The remainder is always smaller than the buffer, so the
                                        // cast to int and the partial write stay within
                                        // streamBytes.
                                        if(!form.cancelled && availableSize > 0)
                                        {
                                            outputStream.write(streamBytes, 0, (int)availableSize);
                                        }
                                    }
                                }
                                catch(Exception e)
                                {
                                    error = true;
                                    errorText += e.toString() + "\n";
                                }
                                if(outputStream != null)
                                {
                                    try
                                    {
                                        outputStream.close();
                                    }
                                    catch(Exception e)
                                    {
                                        error = true;
                                        errorText += e.toString() + "\n";
                                    }
                                }
                                // Free space is read again after writing; the pass counts as a
                                // success only if the device then reports zero.
                                if(fc != null)
                                {
                                    availableSize = fc.availableSize();
                                }
                            }
                            // The temporary file is deleted whether the pass finished, failed or
                            // was cancelled, which gives back the space it filled.
                            if(fc != null)
                            {
                                try
                                {
                                    fc.delete();
                                }
                                catch(Exception e)
                                {
                                    error = true;
                                    errorText += e.toString() + "\n";
                                }
                            }
                            if(fc != null && fc.isOpen())
                            {
                                try
                                {
                                    fc.close();
                                }
                                catch(Exception e)
                                {
                                    error = true;
                                    errorText += e.toString() + "\n";
                                }
                            }
                            // The detail timer is cancelled before the outcome is written, so
                            // later ticks don't add dots to the final message.
                            if(form.detailTimer != null)
                            {
                                form.detailTimer.cancel();
                                form.detailTimer = null;
                            }
                            form.detailTask = null;
                            outputStream = null;
                            streamBytes = null;

                            // Outcomes are checked in order: a cancel first, then errors, then
                            // leftover space. Only the success branch lets the loop go on to the
                            // next pass.
                            if(form.cancelled)
                            {
                                form.detailItem.setText("Aborted by user");
                                break;
                            }
                            else if(error == true)
                            {
                                form.removeCommand(cancelCommand);
                                form.detailItem.setText("Error(s) encountered! Aborting...\nDetails:\n" + errorText);
                                break;
                            }
                            else if(availableSize != 0)
                            {
                                form.removeCommand(cancelCommand);
                                form.detailItem.setText("Operation unsuccessful! Aborting...");
                                break;
                            }
                            else
                            {
                                form.detailItem.setText("Deleted information wiped successfully");
                                // A two-second pause between passes keeps the success message
                                // visible before the next pass clears it.
                                if(i != WipeMidlet.totalPasses)
                                {
                                    try
                                    {
                                        Thread.sleep(2000);
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // When the private folder is on the memory card, nothing is written and the
                    // card message is shown as the error detail.
                    form.removeCommand(cancelCommand);
                    form.detailItem.setText("Error(s) encountered! Aborting...\nDetails:\n" + cardErrorText);
                }
            }
            else
            {
                // Without a private directory path, the headline goes in statusItem and the
                // details go in passItem.
                form.removeCommand(cancelCommand);
                form.statusItem.setText("Error(s) encountered! Aborting...");
                form.passItem.setText("Details:\nCan't get application path");
            }
            // Every path reaches this cleanup: Cancel is removed, the main timer is stopped so the
            // task does not run again after its period, and Ok is added.
            form.removeCommand(cancelCommand);
            if(form.mainTimer != null)
            {
                form.mainTimer.cancel();
                form.mainTimer = null;
            }
            separator = null;
            cardErrorText = null;
            phonePath = null;
            form.wipeTask = null;
            form.addCommand(okCommand);
        }
    }

    public ProgressForm()
    {
        super("MobiWipe");
        try
        {
            init();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void init() throws Exception
    {
        cancelled = false;
        random = new Random();
        startItem = new StringItem("", "Starting...");
        startItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        passItem = new StringItem("", "");
        passItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        statusItem = new StringItem("", "");
        statusItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        detailItem = new StringItem("", "");
        detailItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);

        append(startItem);
        append(passItem);
        append(statusItem);
        append(detailItem);
        addCommand(cancelCommand);
        setCommandListener(this);

        // Building the form also starts the wipe. The task is scheduled 10 ms later with a
        // 10-second period, and it stops that period itself by cancelling the timer when it
        // finishes.
        mainTimer = new Timer();
        wipeTask = new WipeTask(this);
        mainTimer.scheduleAtFixedRate(wipeTask, 10, 10000);
    }


    /**
     * While the wipe runs, Cancel only sets the flag, and the task shows Ok once it notices. If
     * mainTimer is already null, the wipe has ended, so Cancel goes straight back to the
     * instructions.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if(command == cancelCommand)
        {
            removeCommand(cancelCommand);
            cancelled = true;
            if(mainTimer == null)
            {
                InstructionsForm instructionsForm = new InstructionsForm();
                Display display = Display.getDisplay(WipeMidlet.instance);
                display.setCurrent(instructionsForm);
            }
        }
        else if(command == okCommand)
        {
            InstructionsForm instructionsForm = new InstructionsForm();
            Display display = Display.getDisplay(WipeMidlet.instance);
            display.setCurrent(instructionsForm);
        }
    }

    /**
     * Each tick adds one dot until the text ends with three, then strips those three. Example:
     * "Please, wait" cycles through one, two and three dots and then back to the bare text.
     */
    static class StatusDotsTask extends TimerTask
    {
        private final ProgressForm form;

        StatusDotsTask(ProgressForm form)
        {
            this.form = form;
        }

        public void run()
        {
            String text = form.statusItem.getText();

            if(text.endsWith("..."))
            {
                form.statusItem.setText(text.substring(0, text.length() - 3));
            }
            else
            {
                form.statusItem.setText(text + ".");
            }
            text = null;
        }
    }

    /**
     * Runs the same one-to-three dot cycle on the detail line, so the status and detail lines can
     * animate independently.
     */
    static class DetailDotsTask extends TimerTask
    {
        private final ProgressForm form;

        DetailDotsTask(ProgressForm form)
        {
            this.form = form;
        }

        public void run()
        {
            String text = form.detailItem.getText();

            if(text.endsWith("..."))
            {
                form.detailItem.setText(text.substring(0, text.length() - 3));
            }
            else
            {
                form.detailItem.setText(text + ".");
            }
            text = null;
        }
    }
}
