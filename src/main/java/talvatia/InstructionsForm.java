/*
 * Shows a numbered list of usage instructions between the accepted warning and the sequence
 * settings. The constructor builds every item and registers the form as its own command listener.
 * Next opens a fresh SequenceForm on the MIDlet's display, and Close ends the application through
 * WipeMidlet.exit. Any exception thrown while building the items is only printed, so a partly
 * filled form can still be shown.
 */
package talvatia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class InstructionsForm extends Form implements CommandListener
{
    /**
     * Each step is kept as an item label with empty text, and init appends them in the same order
     * they appear on screen.
     */
    StringItem titleItem;
    StringItem step1Item;
    StringItem step2Item;
    StringItem step3Item;
    StringItem step4Item;
    StringItem step5Item;
    StringItem step6Item;
    StringItem step7Item;

    /**
     * The commands are static and compared by reference in commandAction, so every instance of
     * this form shares the same two command objects.
     */
    private static final Command closeCommand = new Command("Close", Command.EXIT, 0);
    private static final Command nextCommand = new Command("Next", Command.SCREEN, 0);

    public InstructionsForm()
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
       titleItem = new StringItem("", "Instructions");
       // LAYOUT_NEWLINE_AFTER ends the row after each item, so every step starts on its own line
       // instead of flowing beside the previous one.
       titleItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
       step1Item = new StringItem("1. Close all running applications.", "");
       step1Item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
       step2Item = new StringItem("2. Make sure that the phone is not working with the memory and don't switch to the phone's menu while using this software.", "");
       step2Item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
       step3Item = new StringItem("3. Allow read/write access every time you get prompted. Ignore memory warnings.", "");
       step3Item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
       step4Item = new StringItem("4. The application must not be minimized for any reason, therefore the phone should be in Offline mode.", "");
       step4Item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
       step5Item = new StringItem("5. To be sure that the phone hasn't postponed the deletion of certain items, you should restart it and then attempt to run the wiping process.", "");
       step5Item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
       step6Item = new StringItem("6. The wiping process may take a long time. You should wait until it finishes. You mustn't force the application to close.", "");
       step6Item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
       step7Item = new StringItem("7. At least 300 kilobytes of free space are required for the program to run properly.", "");
       step7Item.setLayout(Item.LAYOUT_NEWLINE_AFTER);

        append(titleItem);
        append(step1Item);
        append(step2Item);
        append(step3Item);
        append(step4Item);
        append(step5Item);
        append(step6Item);
        append(step7Item);
        addCommand(nextCommand);
        addCommand(closeCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // A new SequenceForm is built on every Next, so it starts from the current values in
        // WipeMidlet rather than from an earlier screen's state.
        if(command == nextCommand)
        {
            SequenceForm sequenceForm = new SequenceForm();
            // WipeMidlet.instance is set in the MIDlet constructor, before the platform can
            // deliver any command to a form.
            Display display = Display.getDisplay(WipeMidlet.instance);
            display.setCurrent(sequenceForm);
        }
        else if(command == closeCommand)
        {
            WipeMidlet.exit();
        }
    }
}
