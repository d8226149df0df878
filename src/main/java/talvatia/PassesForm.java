/*
 * Lets the user choose between one wiping pass and a custom count, and stores that choice in
 * WipeMidlet's static settings. The controls start from the current passMode and passCount. Every
 * command first copies the controls back, normalises the count, derives totalPasses and persists
 * the settings, and only then acts. Start opens the ProgressForm that runs the wipe, Back returns
 * to SequenceForm, and Close exits.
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

public class PassesForm extends Form implements CommandListener
{
    StringItem descriptionItem;
    ChoiceGroup passChoice;
    TextField passField;

    private static final Command closeCommand = new Command("Close", Command.EXIT, 0);
    private static final Command backCommand = new Command("Back", Command.SCREEN, 0);
    private static final Command startCommand = new Command("Start", Command.SCREEN, 0);

    public PassesForm()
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
       descriptionItem = new StringItem("The process can be performed once or for a specified number of passes.", "");
       descriptionItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
       // Index 0 is Once and index 1 is Custom; passMode stores this index, and commandAction
       // tests it against 1.
       passChoice = new ChoiceGroup("Times to perform the wiping:", ChoiceGroup.EXCLUSIVE, new String[]{"Once", "Custom"}, null); 
       // passMode has to be 0 or 1 here, because it indexes the two-element choice.
       passChoice.setSelectedIndex(WipeMidlet.passMode, true);
       // A maximum size of 2 with NUMERIC allows two characters, and NUMERIC accepts a leading
       // minus, so entries from -9 to 99 can arrive here.
       passField = new TextField("Custom number of passes:", String.valueOf(WipeMidlet.passCount), 2, TextField.NUMERIC);

        append(descriptionItem);
        append(passChoice);
        append(passField);
        addCommand(startCommand);
        addCommand(backCommand);
        addCommand(closeCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // The settings are captured for every command, including Back and Close, so leaving the
        // screen still saves what was entered.
        WipeMidlet.passMode = passChoice.getSelectedIndex();
        WipeMidlet.passCount = passField.getString().length() == 0 ? 0 : Integer.parseInt(passField.getString());
        // Example: "-5" parses to -5 and becomes 5, while "0" or an empty field becomes 1, so
        // passCount is at least 1 after this step.
        if(WipeMidlet.passCount < 0)
        {
            WipeMidlet.passCount *= -1;
        } 
        else if(WipeMidlet.passCount == 0)
        {
             WipeMidlet.passCount = 1;
        }
        // In Once mode the custom count stays in passCount for next time, but only one pass is
        // run.
        if(WipeMidlet.passMode == 1)
        {
            WipeMidlet.totalPasses = WipeMidlet.passCount;
        }
        else
        {
            WipeMidlet.totalPasses = 1;
        }

        try
        {
            // A failed save is only printed; the static values are already updated, so the chosen
            // passes still apply to this run.
            WipeMidlet.saveSettings();
        }
        catch(RecordStoreException e)
        {
            e.printStackTrace();
        }

        if(command == startCommand)
        {
            ProgressForm progressForm = new ProgressForm();
            Display display = Display.getDisplay(WipeMidlet.instance);
            display.setCurrent(progressForm);
        }
        else if(command == backCommand)
        {
            SequenceForm sequenceForm = new SequenceForm();
            Display display = Display.getDisplay(WipeMidlet.instance);
            display.setCurrent(sequenceForm);
        }
        else if(command == closeCommand)
        {
            WipeMidlet.exit();
        }
    }
}
