package zendelio;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * Pins the view: while checked, the view no longer follows the workbench selection.
 */
public class IgnoreSelectionChangedAction extends Action {

	public IgnoreSelectionChangedAction(final String text) {
		super(text, IAction.AS_CHECK_BOX);
	}

	@Override
	public void run() {
		final ElfAnalyzerView view = ElfAnalyzerView.getInstance();
		if (view != null) {
			// Checked means pinned. inputChanged then returns early, so selections and rebuilds
			// leave the view as it is.
			view.setHandleSelectionChangedEvents(!isChecked());
		}
	}
}
