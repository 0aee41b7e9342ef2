// Stand-in for the phone's media engine: the JSR-135 FramePositioningControl that MicroEmulator
// lacks, with the members this program calls.
package javax.microedition.media.control;

public interface FramePositioningControl extends javax.microedition.media.Control {

	int seek(int frameNumber);

	int mapTimeToFrame(long mediaTime);
}
