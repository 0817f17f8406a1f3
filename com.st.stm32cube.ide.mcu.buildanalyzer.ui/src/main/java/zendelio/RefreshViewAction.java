package zendelio;

import org.eclipse.jface.action.Action;

/**
 * Refreshes the view from the last selection (manual refresh mode).
 */
public class RefreshViewAction extends Action {

	public RefreshViewAction(final String text) {
		super(text);
	}

	@Override
	public void run() {
		final ElfAnalyzerView view = ElfAnalyzerView.getInstance();
		if (view != null) {
			// Reloads from the selection and part last stored by selectionChanged.
			view.reload();
		}
	}
}
