package unnamed;

/** One start-up check in the panel: its text, the permission to ask for (null when none is missing) and whether it holds. */
public final class SettingRow {
    public final String label;
    public final String permission;
    public final boolean granted;

    public SettingRow(String label, String permission, boolean granted) {
        this.label = label;
        this.permission = permission;
        this.granted = granted;
    }
}
