/*
 * Modal dialog that asks the user for one path command and records which button closed it. The top
 * half is a tab pane with a free-text area and a list of candidate paths, and the bottom half
 * lists established paths. Each button stores its InputMode and hides the dialog, which ends the
 * caller's modal wait. The caller then reads getInputMode together with the top or bottom input.
 * inputMode keeps its last value until clearInputMode resets it. Components are created lazily by
 * their getters, and the constructor reaches every one of them through getBackPane.
 */
package ex.switchx.control;

import ex.util.Arrays;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PathDialog extends JDialog {
	public static final long serialVersionUID = -1L;

	/**
	 * Each constant's text is the label of the button or action that selects it, and toString
	 * returns that text.
	 */
	public enum InputMode {
		CONNECT("Connect"),
		RECONNECT("Reconnect"),
		DISCONNECT("Disconnect"),
		INFO("Details"),
		DISCOVER("Discover Paths"),
		HELP("Help");
		
		private String string;
		
		private InputMode(String string) {
			this.string = string;
		}
		
		public String toString() {
			return string;
		}
	}
	
	/**
	 * Both lists use this as their prototype cell, so row height and width come from this string
	 * rather than from the list contents.
	 */
	private static final String pathPrototype = "channel_name to channel_name";
	
	/**
	 * Stays null until a button is pressed. The indentation of the fields below mirrors how the
	 * components are nested.
	 */
	private InputMode inputMode = null;
		private Container backPane = null;
			private JTabbedPane tabPane = null;
				/**
				 * Swaps the action of the help button whenever the selected tab changes.
				 */
				private ChangeListener tabChangeListener = null;
				private JScrollPane textScrollPane = null;
					private JTextArea textArea = null;
				private JScrollPane connectListScrollPane = null;
					private JList connectList = null;
			private JPanel tabButtonPanel = null;
				private AbstractButton connectButton = null;
				private AbstractButton helpButton = null;
					/**
					 * The help button carries one of these two actions at a time, depending on
					 * which tab is showing.
					 */
					private Action helpAction = null;
					private Action discoverAction = null;
			private JPanel listPanel = null;
				private JScrollPane listScrollPane = null;
					private JList list = null;
			private JPanel listButtonPanel = null;
				private AbstractButton connectInfoButton = null;
				private AbstractButton reconnectButton = null;
				private AbstractButton disconnectButton = null;
	
	/**
	 * The dialog is modal, so setVisible(true) blocks the caller until a button hides it. pack
	 * runs after the content pane is set, and the dialog cannot be resized, so it keeps the packed
	 * size.
	 */
	public PathDialog(Frame owner, String title) {
		super(owner, title, true);
		setContentPane(getBackPane());
		setResizable(false);
		pack();
	}
	

	// ************************************ Input ***************************************** 
	
	public InputMode getInputMode() {
		return inputMode;
	}
	
	public void clearInputMode() {
		inputMode = null;
	}
	

	/**
	 * Returns an Object[] of the selected candidate paths when the list tab is showing, and
	 * otherwise the String in the text area. The caller has to check which type it got.
	 */
	public Object getTopInput() {
		return getTabPane().getSelectedComponent() == getConnectListScrollPane() ?
				getConnectList().getSelectedValues() : 
				getTextArea().getText();
	}
	
	/**
	 * Clears whichever top input is currently visible and leaves the other tab untouched.
	 */
	public void clearTopInput() {
		if (getTabPane().getSelectedComponent() == getConnectListScrollPane()) {
			int maxIndex = Arrays.max(getConnectList().getSelectedIndices());
			if (maxIndex >= 0) {
				// Moves the selection one row past the last selected one, so with rows 1 and 3
				// selected, row 4 alone becomes selected; past the end the list ends up with no
				// selection (setSelectedIndex ignores a row past the end, so the old selection is
				// cleared first).
				getConnectList().clearSelection();
				getConnectList().setSelectedIndex(maxIndex + 1);
			}
		} else {
			getTextArea().setText("");
		}
	}

	
	/**
	 * Returns an empty array when no established path is selected.
	 */
	public Object[] getBottomInput() {
		return getList().getSelectedValues();
	}
	
	
	/**
	 * Reuses the list's model if it is a DefaultListModel. Otherwise it installs a new, empty one,
	 * which discards the old contents. A JList built with no arguments has a read-only model, so
	 * the first add to either list replaces that model here.
	 */
	private static DefaultListModel getDefaultListModel(JList list) {
		ListModel model = list.getModel(); 
		if (model instanceof DefaultListModel) {
			return (DefaultListModel) model;
		}
		DefaultListModel newModel = new DefaultListModel();
		list.setModel(newModel);
		return newModel;
	}
	
	
	public void addTopElements(Iterable<?> elements) {
		DefaultListModel model = getDefaultListModel(getConnectList());
		for (Object element : elements) {
			model.addElement(element);
		}
	}
	
	/**
	 * Until something has been added, the model is not a DefaultListModel, so nothing is removed.
	 * No new model is installed by this method.
	 */
	public void removeAllTopElements() {
		ListModel model = getConnectList().getModel();
		if (model instanceof DefaultListModel) {
			((DefaultListModel) model).removeAllElements();
		}
	}
	
	public void addBottomElement(Object element) {
		getDefaultListModel(getList()).addElement(element);
		// Selecting row 0 when nothing is selected means the list always has a selected row once
		// it has any rows.
		if (getList().isSelectionEmpty()) {
			getList().setSelectedIndex(0);
		}
	}
	
	public void addBottomElements(Iterable<?> elements) {
		DefaultListModel model = getDefaultListModel(getList());
		for (Object element : elements) {
			model.addElement(element);
		}
		if (getList().isSelectionEmpty()) {
			getList().setSelectedIndex(0);
		}
	}
	
	public void removeBottomElement(Object element) {
		DefaultListModel model = getDefaultListModel(getList());
		int selIndex = getList().getSelectedIndex();
		// removeElement removes only the first equal element and does nothing if the element is
		// absent.
		model.removeElement(element);
		int size = model.getSize();
		// If the selected row was removed, leaving no selection, the selection advances past its
		// old index, wrapping around; with 5 rows left and index 4 selected, (4 + 1) % 5 gives row
		// 0. A selected row below a removed one keeps its selection as the list moves it up.
		if (size > 0 && selIndex >= 0 && getList().isSelectionEmpty()) {
			getList().setSelectedIndex((selIndex + 1) % size);
		}
	}
	
	public void removeBottomElements(Iterable<?> elements) {
		DefaultListModel model = getDefaultListModel(getList());
		// The selected index is read before any removal, so the fallback selection is based on
		// where the selection was at the start.
		int selIndex = getList().getSelectedIndex();
		for (Object element : elements) {
			model.removeElement(element);
		}
		int size = model.getSize();
		// Same rule as for a single removal, checked once after all removals; the new index is
		// counted in the list as it stands now.
		if (size > 0 && selIndex >= 0 && getList().isSelectionEmpty()) {
			getList().setSelectedIndex((selIndex + 1) % size);
		}
	}
	
	public void removeAllBottomElements() {
		ListModel model = getList().getModel();
		if (model instanceof DefaultListModel) {
			((DefaultListModel) model).removeAllElements();
		}
	}
	
	/**
	 * Resets all three inputs but leaves inputMode as it was.
	 */
	public void clear() {
		getTextArea().setText("");
		removeAllTopElements();
		removeAllBottomElements();
	}
	
	
	// *************************************** GUI ******************************************
	
	private Container getBackPane() {
		if (backPane == null) {
			// The vertical box stacks the tabs, their buttons, the established-path list and its
			// buttons, from top to bottom in this order.
			backPane = Box.createVerticalBox();
			backPane.add(getTabPane());
			backPane.add(getTabButtonPanel());
			backPane.add(getListPanel());
			backPane.add(getListButtonPanel());
		}
		return backPane;
	}
	
		private JTabbedPane getTabPane() {
			if (tabPane == null) {
				tabPane = new JTabbedPane();
				// The listener is registered before the tabs are added. The getters it calls
				// create their components on demand, so it works even if it fires while the tab
				// pane is still being filled.
				tabPane.addChangeListener(getTabChangeListener());
				tabPane.addTab("New Path", getTextScrollPane());
				tabPane.addTab("Possible Paths", getConnectListScrollPane());
			}
			return tabPane;
		}
		
			protected ChangeListener getTabChangeListener() {
				if (tabChangeListener == null) {
					tabChangeListener = new ChangeListener() {
						public void stateChanged(ChangeEvent evt) {
							// On the candidate list tab the second button becomes Discover Paths;
							// on the text tab it is Help.
							getHelpButton().setAction(getTabPane().getSelectedComponent() == getConnectListScrollPane() ?
								getDiscoverAction() : getHelpAction());
						}
					};
				}
				return tabChangeListener;
			}
		
			private JScrollPane getTextScrollPane() {
				if (textScrollPane == null) {
					textScrollPane = new JScrollPane(getTextArea());
					textScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				}
				return textScrollPane;
			}
			
				private JTextArea getTextArea() {
					if (textArea == null) {
						textArea = new JTextArea();
						// The row and column counts set the text area's preferred size, which pack
						// uses for the dialog's fixed size.
						textArea.setRows(4);
						textArea.setColumns(25);
					}
					return textArea;
				}
			
			private JScrollPane getConnectListScrollPane() {
				if (connectListScrollPane == null) {
					connectListScrollPane = new JScrollPane(getConnectList());
				}
				return connectListScrollPane;
			}
			
				private JList getConnectList() {
					if (connectList == null) {
						connectList = new JList();
						connectList.setPrototypeCellValue(pathPrototype);
			        }
					return connectList;
				}
		
		private JPanel getTabButtonPanel() {
			if (tabButtonPanel == null) {
				tabButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
				tabButtonPanel.add(getConnectButton());
				tabButtonPanel.add(getHelpButton());
			}
			return tabButtonPanel;
		}
		
			private AbstractButton getConnectButton() {
				if (connectButton == null) {
					connectButton = new JButton(InputMode.CONNECT.toString());
					connectButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							// The dialog sets its mode before hiding, so the caller's blocked
							// setVisible call returns with the mode already set.
							inputMode = InputMode.CONNECT;
							setVisible(false);
						}
					});
				}
				return connectButton;
			}

				private AbstractButton getHelpButton() {
					if (helpButton == null) {
						// Built around an Action, so the tab listener can later change its label
						// and behaviour together by swapping the action.
						helpButton = new JButton(getHelpAction());
					}
					return helpButton;
				}

					private Action getHelpAction() {
						if (helpAction == null) {
							helpAction = new AbstractAction(InputMode.HELP.toString()) {
								public static final long serialVersionUID = -1L;
								public void actionPerformed(ActionEvent evt) {
									inputMode = InputMode.HELP;
									setVisible(false);
								}
							};
						}
						return helpAction;
					}

					private Action getDiscoverAction() {
						if (discoverAction == null) {
							discoverAction = new AbstractAction(InputMode.DISCOVER.toString()) {
								public static final long serialVersionUID = -1L;
								public void actionPerformed(ActionEvent evt) {
									inputMode = InputMode.DISCOVER;
									setVisible(false);
								}
							};
						}
						return discoverAction;
					}
		
		
		private JPanel getListPanel() {
			if (listPanel == null) {
				listPanel = new JPanel();
				// An empty border carrying a title gives the list a heading without drawing a
				// frame line.
				listPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Established Paths"));
				listPanel.add(getListScrollPane());
			}
			return listPanel;
		}
		
			private JScrollPane getListScrollPane() {
				if (listScrollPane == null) {
					listScrollPane = new JScrollPane(getList());
				}
				return listScrollPane;
			}

				private JList getList() {
					if (list == null) {
						list = new JList();
						list.setPrototypeCellValue(pathPrototype);
					}
					return list;
				}
		
		private JPanel getListButtonPanel() {
			if (listButtonPanel == null) {
				listButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
				listButtonPanel.add(getConnectInfoButton());
				listButtonPanel.add(getReconnectButton());
				listButtonPanel.add(getDisconnectButton());
			}
			return listButtonPanel;
		}
		
			private AbstractButton getConnectInfoButton() {
				if (connectInfoButton == null) {
					connectInfoButton = new JButton(InputMode.INFO.toString());
					connectInfoButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							inputMode = InputMode.INFO;
							setVisible(false);
						}
					});
				}
				return connectInfoButton;
			}
		
			private AbstractButton getReconnectButton() {
				if (reconnectButton == null) {
					reconnectButton = new JButton(InputMode.RECONNECT.toString());
					reconnectButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							inputMode = InputMode.RECONNECT;
							setVisible(false);
						}
					});
				}
				return reconnectButton;
			}
				
			private AbstractButton getDisconnectButton() {
				if (disconnectButton == null) {
					disconnectButton = new JButton(InputMode.DISCONNECT.toString());
					disconnectButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							inputMode = InputMode.DISCONNECT;
							setVisible(false);
						}
					});
				}
				return disconnectButton;
			}
		
}
