/*
 * Supplies the cell text and white background for one column of the properties table. The column
 * index given at construction picks whether getText shows an ElfProperty's name or its value.
 */
package zendelio.properties;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;

import zendelio.datamodel.ElfProperty;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;

public class PropertiesTableLabelProvider extends ColumnLabelProvider
{
	

	public static final int COLUMN_NAME = 0;
	public static final int COLUMN_VALUE = 1;
	

	/**
	 * This holds either COLUMN_NAME or COLUMN_VALUE and is fixed for the life of the provider.
	 */
	private int fColumnIndex;

	public PropertiesTableLabelProvider(int columnIndex)
	{
		fColumnIndex = columnIndex;
		
	}

	// tooltip methods
	@Override
	public String getToolTipText(Object element)
	{
		return "";
	}

	@Override
	public Point getToolTipShift(Object object)
	{
		// Places the tooltip 15 pixels right of and 5 pixels below the pointer.
		return new Point(15, 5);
	}

	@Override
	public int getToolTipDisplayDelayTime(Object object)
	{
		// The delay is 100 ms before the tooltip shows, and it stays for 5000 ms.
		return 100;
	}

	@Override
	public int getToolTipTimeDisplayed(Object object)
	{
		return 5000;
	}



	@Override
	public Color getBackground(Object element)
	{

		return SWTResourceManager.getColor(SWT.COLOR_WHITE);
	}



	@Override
	public String getText(Object element)
	{
		if (element instanceof ElfProperty) {
			ElfProperty c = (ElfProperty) element;

			// Any other index falls through to the empty string, as does any element that is not
			// an ElfProperty.
			switch (fColumnIndex)
			{
			case COLUMN_NAME:
				return c.getName();
				
			case COLUMN_VALUE:
				return c.getValue();
			}

		}
	

		return "";
	}







}
