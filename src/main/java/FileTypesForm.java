/*
 * Builds a form with two checkbox groups, one for audio and one for video types, and checks the
 * entries found in the selected list. getSelectedTypes later reads the checked boxes back as a
 * string array, looking each one up by position in Config.audioTypes and Config.videoTypes.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

public final class FileTypesForm extends Form {

	private ChoiceGroup audioChoices;           // audio checkboxes (multiple selection)
	private ChoiceGroup videoChoices;           // video checkboxes (multiple selection)

	public FileTypesForm(String[] audioTypes, String[] videoTypes, String[] selectedTypes) {
		super("Types of files");

		this.audioChoices = new ChoiceGroup("Audio:", Choice.MULTIPLE, audioTypes, null);
		this.videoChoices = new ChoiceGroup("Video:", Choice.MULTIPLE, videoTypes, null);

		this.append(audioChoices);
		this.append(videoChoices);

		// set previously selected types
		if (audioTypes != null) {
			for (int i = 0; i < audioTypes.length; i++) {
				for (int j = 0; j < selectedTypes.length; j++) {
					// The first match is enough to check a box, so duplicates in selectedTypes
					// change nothing.
					if (Utils.equalStrings(audioTypes[i], selectedTypes[j])) {
						audioChoices.setSelectedIndex(i, true);
						break;
					}
				}
			}
		}
		if (videoTypes != null) {
			for (int i = 0; i < videoTypes.length; i++) {
				for (int j = 0; j < selectedTypes.length; j++) {
					if (Utils.equalStrings(videoTypes[i], selectedTypes[j])) {
						videoChoices.setSelectedIndex(i, true);
						break;
					}
				}
			}
		}
	}

	// reads which checkboxes are checked for audio and video types
	public final String[] getSelectedTypes() {
		String typesRaw = "";

		int count1 = audioChoices.size();
		for (int i = 0; i < count1; i++) {
			if (audioChoices.isSelected(i)) {
				// Each checked type is added with a trailing '|'. For example, checking the first
				// two audio types gives "a|b|".
				typesRaw += Config.audioTypes[i] + '|';
			}
		}

		int count2 = videoChoices.size();
		for (int i = 0; i < count2; i++) {
			if (videoChoices.isSelected(i)) {
				typesRaw += Config.videoTypes[i] + '|';
			}
		}

		// The joined string is split at each '|' to rebuild the array.
		return Utils.splitByPipe(typesRaw);
	}
}
