/*
 * Switches the ELF analyzer view's size display between hex, raw bytes and human-readable form
 * when a radio menu command fires. execute reads the radio-state parameter and passes the matching
 * ShowState to the single view instance; the listener and lifecycle methods do nothing.
 */
package com.st.stm32cube.ide.mcu.buildanalyzer;

import zendelio.ElfAnalyzerView;
import zendelio.ElfAnalyzerView.ByteFormatter.ShowState;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.handlers.RadioState;

public class ChangeShowSize implements IHandler{



	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Object trig = event.getTrigger();
		if (trig instanceof Event){
			Event uiEvent = (Event)trig;
			// Only menu-item triggers change the view; any other trigger falls through to return
			// null.
			if (uiEvent.widget instanceof MenuItem) {
				String par = event.getParameter(RadioState.PARAMETER_ID);
				ElfAnalyzerView view = ElfAnalyzerView.getInstance();
				if(view != null) {
					// A missing parameter selects HUMAN, as does any unrecognized value through
					// the default branch.
					if (par == null) {
						view.setShowState(ShowState.HUMAN);
						return null;
					}
					switch(par) {
					case "hex":
						view.setShowState(ShowState.HEX);
						return null;
					case "bytes":
						view.setShowState(ShowState.BYTES);
						return null;
					case "human":
					default:
						view.setShowState(ShowState.HUMAN);
					}
				}
			}
	}
return null;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isHandled() {
		return true;
	}

	@Override
	public void removeHandlerListener(IHandlerListener handlerListener) {
	}
}
