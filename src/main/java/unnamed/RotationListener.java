package unnamed;

/** The orientation button: cycles to the next orientation, through the PIN. */
public final class RotationListener implements Action {
    public final BoxInfoOverlay overlay;
    public final PlayerSettings settings;
    public final boolean isPortrait;

    public RotationListener(BoxInfoOverlay overlay, PlayerSettings settings, boolean isPortrait) {
        this.overlay = overlay;
        this.settings = settings;
        this.isPortrait = isPortrait;
    }

    @Override
    public Object invoke(Object view) {
        overlay.requestPinUnlock(new WorkHandle(overlay, 6, this));
        return kotlin.Unit.INSTANCE;
    }
}
