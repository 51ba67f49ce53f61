/*
 * The repeating UI ticks, chosen by kind. Each kind reposts itself through the same queue its
 * owner removes it from: 0 refreshes the pairing/status screen every second, 1 redraws a clock on
 * each second boundary, 2 advances a moving text, and 6 reloads a web widget every refreshMillis.
 */
package unnamed;

public final class ClockTicker implements Runnable {
    public final int kind;
    public final Object target;

    public ClockTicker(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                PairingStatusView view = (PairingStatusView) target;
                view.refreshState();
                view.mainHandler.postDelayed(this, 1000L);
                break;
            }
            case 1: {
                ClockView view = (ClockView) target;
                view.invalidate();
                // Lands just after the next second boundary of the wall clock.
                long now = System.currentTimeMillis();
                view.postDelayed(this, 1000L - now % 1000L);
                break;
            }
            case 2: {
                DynamicTextView view = (DynamicTextView) target;
                view.invalidate();
                view.postDelayed(this, view.frameDelayMs());
                break;
            }
            case 6: {
                WidgetView view = (WidgetView) target;
                if (view.webView != null && view.refreshMillis > 0) {
                    view.webView.reload();
                    view.postDelayed(this, view.refreshMillis);
                }
                break;
            }
            default:
                throw new IllegalStateException("unknown ticker kind " + kind);
        }
    }
}
