/*
 * Shows modal Swing message dialogs with no parent window, one for each severity: information,
 * warning and error, each with a matching title and icon.
 */
package talvodor.UI;

import javax.swing.JOptionPane;

public final class UIHelper
{
	public static final void ShowInformation(String message)
	{
		JOptionPane.showMessageDialog(null, message, "Information", JOptionPane.INFORMATION_MESSAGE);
	}
	
	public static final void ShowWarning(String message)
	{
		JOptionPane.showMessageDialog(null, message, "Warning", JOptionPane.WARNING_MESSAGE);
	}
	
	public static final void ShowError(String message)
	{
		JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
