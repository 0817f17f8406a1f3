/*
 * Shows a margin-free row with a read-only text field and a button that opens
 * DeviceSelectionDialog. On OK the field shows the chosen device as vendor:name, or a no-device
 * message when the dialog returns none. The widget starts disabled, and setInput turns it on only
 * for non-null BuildData; disabling also clears the field.
 */
package landavio.devices;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;

import zendelio.Activator;
import zendelio.datamodel.BuildData;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class DeviceSelectionComposite extends Composite {
	private Text text;

	private Button openConfigBtn;
	
	private BuildData elfData;
	public DeviceSelectionComposite(Composite parent, int style) {
		super(parent, style);
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		
		Composite composite = new Composite(this, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		gl_composite.horizontalSpacing = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		text = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		text.setSize(450, 27);
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_text.widthHint = 200;
		text.setLayoutData(gd_text);
		
		openConfigBtn = new Button(composite, SWT.PUSH);
		openConfigBtn.setImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(), "kcmprocessor.png"));
		openConfigBtn.setToolTipText(Messages.DeviceSelectionComposite_OpenDeviceConfiguration);
		openConfigBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DeviceSelectionDialog dialog = new DeviceSelectionDialog(getShell());
				// Cancelling the dialog leaves the field's text unchanged.
				if (dialog.open(null) == Window.OK) {
					DeviceData device = dialog.getSelected();
					text.setText(device != null ? device.getVendor() + ":" + device.getName()
							: Messages.DeviceSelectionComposite_NoDevice);
				}
			}
		});
		
		// Must come after text and openConfigBtn are created, since the overridden setEnabled uses
		// both fields.
		setEnabled(false);
	}

	public void setInput(BuildData elfData) {
		this.elfData = elfData;
		setEnabled(elfData != null);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// A device shown earlier is lost when setInput(null) disables the widget, and enabling it
		// again does not restore the text.
		if(!enabled) {
			text.setText("");
		}
		openConfigBtn.setEnabled(enabled);
		text.setEnabled(enabled);
		super.setEnabled(enabled);
	}
}
