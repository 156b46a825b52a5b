package decoding.twodtg.com.cameralib;

/**
 * Called when the scan trigger is pressed: the camera key on the view given to ICamera.setView.
 */
public interface TriggerListener {
	void OnTrigger();
}
