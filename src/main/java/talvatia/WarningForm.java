/*
 * Shows the first screen: an explanation of what the wipe changes, followed by a disclaimer.
 * Accept leads to InstructionsForm and Close exits. Building the form also loads the saved
 * settings into WipeMidlet, so the later forms start from the stored values.
 */
package talvatia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

public class WarningForm extends Form implements CommandListener
{
    StringItem infoItem;
    StringItem disclaimerItem;
   
    private static final Command acceptCommand = new Command("Accept", Command.SCREEN, 0);
    /**
     * Close uses the SCREEN type here, whereas the other forms' Close uses EXIT, so the device may
     * place it among the ordinary commands.
     */
    private static final Command closeCommand = new Command("Close", Command.SCREEN, 0);

    public WarningForm()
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
        // Settings are loaded here because this form is created in the MIDlet constructor, before
        // any settings form reads the statics; a store error leaves the defaults in place.
        try
        {
            WipeMidlet.loadSettings();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
       infoItem = new StringItem("The information deleted from your phone's memory (drive C:) will be wiped, thus making it hard, if not impossible, to recover through conventional methods. Once you press Start, the process will begin immediately. Other data is not altered in any way.", "");
       infoItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
       disclaimerItem = new StringItem("You must read the following instructions carefully and you must respect them in order to ensure a proper operation. The author(s) can\u2019t and will not be held responsible for the actions that the user decides to perform by using this program or for the deleted data that the user decides to wipe.", "");
       disclaimerItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);

        append(infoItem);
        append(disclaimerItem);
        addCommand(acceptCommand);
        addCommand(closeCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if(command == acceptCommand)
        {
            InstructionsForm instructionsForm = new InstructionsForm();
            Display display = Display.getDisplay(WipeMidlet.instance);
            display.setCurrent(instructionsForm);
        }
        else if(command == closeCommand)
        {
            WipeMidlet.exit();
        }
    }
}
