/*
 * Lets the user pick what the wipe writes, either random bytes or a repeated custom character,
 * stored in WipeMidlet.contentMode and customChar. The controls start from the current settings.
 * Every command copies them back, substitutes "0" for an empty character and persists the
 * settings. Then Next opens PassesForm, Back opens InstructionsForm and Close exits.
 */
package talvatia;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

public class SequenceForm extends Form implements CommandListener
{
    StringItem descriptionItem;
    ChoiceGroup modeChoice;
    TextField customCharField;

    private static final Command closeCommand = new Command("Close", Command.EXIT, 0);
    private static final Command backCommand = new Command("Back", Command.SCREEN, 0);
    private static final Command nextCommand = new Command("Next", Command.SCREEN, 0);

    public SequenceForm()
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
       descriptionItem = new StringItem("The deleted information will be overwritten with a repeating sequence.", "");
       descriptionItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
       // Index 0 is random symbols and index 1 is the custom character; ProgressForm checks
       // contentMode == 1 for the custom fill.
       modeChoice = new ChoiceGroup("Content of the sequence:", ChoiceGroup.EXCLUSIVE, new String[]{"Random symbols", "Custom character" }, null); 
       modeChoice.setSelectedIndex(WipeMidlet.contentMode, true);
       // A maximum size of 1 limits the field to a single character, and ProgressForm repeats the
       // first byte of its encoding.
       customCharField = new TextField("Custom character:", WipeMidlet.customChar, 1, TextField.ANY);

        append(descriptionItem);
        append(modeChoice);
        append(customCharField);
        addCommand(nextCommand);
        addCommand(backCommand);
        addCommand(closeCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // The settings are captured for every command, including Back and Close, so leaving the
        // screen keeps what was chosen.
        WipeMidlet.contentMode = modeChoice.getSelectedIndex();

        WipeMidlet.customChar = customCharField.getString();
        // An empty field is replaced with "0", so the wipe always has a byte to repeat.
        if(WipeMidlet.customChar.length() == 0) WipeMidlet.customChar = "0";
        // A failed save is only printed; the new values still hold in memory for this session.
        try
        {
            WipeMidlet.saveSettings();
        }
        catch(RecordStoreException e)
        {
            e.printStackTrace();
        }

        if(command == nextCommand)
        {
            PassesForm passesForm = new PassesForm();
            Display display = Display.getDisplay(WipeMidlet.instance);
            display.setCurrent(passesForm);
        }
        else if(command == backCommand)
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
