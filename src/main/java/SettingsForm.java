/*
 * Builds a settings screen of three choice groups: two multi-select groups and one single-choice
 * seek type group, exposed publicly so other code reads their selections.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

public final class SettingsForm extends Form

{

    private final String[] generalSettings={"Read tags","Autostart","Management of flash backlight"};

    private final String[] openFiles={"As on SE k750"};

    private final String[] seekTypes={"Default","Accelerated","With step 5 sec","With step 10 sec","With step 20 sec"};

    /**
     * Selection indices follow the array order above, so reordering an array changes what each
     * index means.
     */
    public ChoiceGroup generalGroup = new ChoiceGroup("General:",Choice.MULTIPLE, generalSettings, null);

    public ChoiceGroup openFilesGroup = new ChoiceGroup("Open files:",Choice.MULTIPLE,openFiles,null);

    /**
     * Only one seek type can be selected at a time.
     */
    public ChoiceGroup seekTypeGroup = new ChoiceGroup("Seek type:",Choice.EXCLUSIVE,seekTypes,null);
    
    public SettingsForm()
    {
        super("General settings");
        
        append(generalGroup);
        
        append(openFilesGroup);
        
        append(seekTypeGroup);
    }
}
