package org.garvivik.config;

import de.dfki.inquisitor.ui.table.ComparableColumnComparator;
import de.dfki.inquisitor.ui.table.TableUtils;
import de.dfki.inquisitor.ui.table.rowheader.Util;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.kafkaRCP.core.KafkaRCPConstants;

public class NativeAppsConfigPanel extends JPanel implements ActionListener {

	/**
	 * These fields are static and shared by all panels. Each new panel replaces the table model in
	 * initTable.
	 */
	static Properties m_propMimetype2ViewerAppMap;
	protected static DefaultTableModel m_tableModel;
	protected static final long serialVersionUID = 2401543246966365822L;

	/** Returns the mapping from identifier patterns to native applications,
	 * taken from the table if it exists, otherwise loaded from the conf file
	 *
	 * @return the mapping Properties
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static Properties getMimetype2ViewerAppMap() throws FileNotFoundException, IOException {
		// If the properties were not loaded from the property file
		// recover and load them
		if ((m_tableModel == null) && (m_propMimetype2ViewerAppMap == null)) {
			// The file is read only when neither a table nor a previously loaded map exists.
			loadMimetype2ViewerAppMap();
		}

		if (m_tableModel == null) { // properties were loaded directly from conf file 
			// (and the table was not created)
			return m_propMimetype2ViewerAppMap;
		}

		// otherwise load them from table  
		m_propMimetype2ViewerAppMap = new Properties();
		Vector<?> row;
		for (Object oRow : (Vector<?>)m_tableModel.getDataVector()) {
			row = (Vector<?>)oRow;
			m_propMimetype2ViewerAppMap.put(row.get(0), row.get(1));
		}

		// add e-mail configuration
		String strThunderbirdConfig = NativeThunderbirdConfigPanel.getEmailConfig();
		// The mail entry comes from the Thunderbird panel because initTable leaves message/rfc822
		// out of the table. When the panel gives null, the map has no mail entry.
		if (strThunderbirdConfig != null)
			m_propMimetype2ViewerAppMap.put("message/rfc822",
					strThunderbirdConfig);

		return m_propMimetype2ViewerAppMap;
	}



	/**
	 * Replaces the cached map with a fresh copy loaded from the conf file on each call.
	 */
	private static Properties loadMimetype2ViewerAppMap() throws FileNotFoundException, IOException {
		m_propMimetype2ViewerAppMap = new Properties();

		FileInputStream fis;
	    fis = new FileInputStream(KafkaRCPConstants.addKafkaBaseDir2RelativePath(propertiesFile4NativeApps));
	    m_propMimetype2ViewerAppMap.load(fis);
	    
	    return m_propMimetype2ViewerAppMap;
	}

	protected JTable m_mimeType2AppStringTable;

	protected JInternalFrame m_myInternalFrame;
	protected JButton m_newRowButton = new JButton("new entry");
	protected TableLayout m_PanelLayout;
	protected JButton m_removeRowButton = new JButton("remove entry");
	protected JLabel m_titleLabel =
		new JLabel("<html><b>feel free to edit yours!</b> (double click)</html>");
	protected JLabel m_descriptionLabel =
		new JLabel("<html>Identifier patterns could be:<br>" +
				" -Mime type (e.g. 'text/html')<br>" +
				" -File extension (e.g. '.pdf')<br>" +
				" -URI scheme (e.g. 'http:')</html>");

	/** Path of the native applications configuration file */
	protected static String propertiesFile4NativeApps = "./config/mimeType2ViewerApp.conf";

	/** Constructs a new view */
	public NativeAppsConfigPanel() throws FileNotFoundException, IOException {
		super();
	    init();
	}

	/** Adds an empty row or removes the selected row, depending on the pressed button */
	public void actionPerformed(ActionEvent e) {
		String strCommand = e.getActionCommand();
		// The commands compared here are the ones set in init.
		if (strCommand.equals("newRowButton"))
			m_tableModel.addRow(new Object[]{ "", "" });
		if (strCommand.equals("removeRowButton")) {
			int iSelectedRow = m_mimeType2AppStringTable.getSelectedRow();
			// getSelectedRow returns -1 when no row is selected.
			if (iSelectedRow >= 0)
				m_tableModel.removeRow(iSelectedRow);
		}
	}

	/**
	 * Finds the TableColumn corresponding to the specified columnModelIndex in <code>table</code>.
	 * @param table JTable
	 * @param columnModelIndex int
	 * @return TableColumn
	 */
	private TableColumn findTableColumn(JTable table, int columnModelIndex) {
		Enumeration<TableColumn> enumCols = table.getColumnModel().getColumns();
		TableColumn col;
		while (enumCols.hasMoreElements()) {
			col = enumCols.nextElement();
			if (col.getModelIndex() == columnModelIndex) {
				return col;
			}
		}
		return null;
	}

	/** Initilizes and builds the GUI */
	private void init() throws FileNotFoundException, IOException {
	    initTable();
	    m_newRowButton.setActionCommand("newRowButton");
	    m_newRowButton.addActionListener(this);
	    m_removeRowButton.setActionCommand("removeRowButton");
	    m_removeRowButton.addActionListener(this);
		int border = 10; // the border size
		double columns[] = {border, TableLayout.FILL, TableLayout.PREFERRED, border};
		double rows[] = { border, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL,
		    TableLayout.PREFERRED, border };
		m_PanelLayout = new TableLayout(columns, rows);
		m_PanelLayout.setHGap(5);
		m_PanelLayout.setVGap(5);
		this.setLayout(m_PanelLayout);
		// The title and description span layout columns 1 to 2. The remove button sits
		// right-aligned in column 1, next to the new button in column 2.
		this.add(m_titleLabel, "1, 1, 2, 1");
		this.add(m_descriptionLabel, "1, 2, 2, 2");
		this.add(new JScrollPane(m_mimeType2AppStringTable), "1, 3, 2, 3");
		this.add(m_newRowButton, "2, 4, c, c");
		this.add(m_removeRowButton, "1, 4, r, c");
		this.setPreferredSize(new Dimension(380, 300));
	}


	private void initTable() throws FileNotFoundException, IOException {
		m_tableModel = new DefaultTableModel()
	    {
			private static final long serialVersionUID = 1L;

			public Class getColumnClass(int columnIndex) {
				// The column class is taken from the value in the first row.
				Object o = getValueAt(0, columnIndex);
	            if (o == null)
	                return Object.class;
	            else return o.getClass();
	    	}

			// TODO: change, to ensure that the last column is not "editable"
	        public boolean isCellEditable(int rowIndex, int mColIndex) {
	        	return true;
	        }
	    };
	
	    m_mimeType2AppStringTable = new JTable(m_tableModel);
	    m_mimeType2AppStringTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	
	    m_tableModel.addColumn("Identifier pattern");
	    
	    m_tableModel.addColumn("Native application command");
	
	    // Since the default is always a String we set it here. This statement
	    // only effects this column.
	    int mColIndex = 0;
	    findTableColumn(m_mimeType2AppStringTable, mColIndex).
	        setCellRenderer(m_mimeType2AppStringTable.getDefaultRenderer(String.class));
	    findTableColumn(m_mimeType2AppStringTable, mColIndex).
	        setCellEditor(m_mimeType2AppStringTable.getDefaultEditor(String.class));
	
	    // the e-mail configuration is edited in its own panel
	    for (Map.Entry<Object, Object> entry: loadMimetype2ViewerAppMap().entrySet())
	        if (!"message/rfc822".equals(entry.getKey()))
	    	    m_tableModel.addRow(new Object[] {entry.getKey(), entry.getValue()});
	
	    // Adds a row header to the table.
	    Util.setRowHeader(m_mimeType2AppStringTable);
	
	    TableUtils.packColumn(m_mimeType2AppStringTable, 0, 3);
	    TableUtils.packColumn(m_mimeType2AppStringTable, 1, 3);
	
	    // Without this, the structure change fired by sortAllRowsBy would rebuild the columns and
	    // drop the renderer, editor and packed widths set above.
	    m_mimeType2AppStringTable.setAutoCreateColumnsFromModel(false);
	    sortAllRowsBy(m_tableModel, 0, true);
	}


	private void sortAllRowsBy(DefaultTableModel model, int colIndex, boolean ascending) {
        Vector data = model.getDataVector();
        // Sorts the model's row vector in place by the values in colIndex.
        Collections.sort(data, new ComparableColumnComparator(colIndex, ascending));
        model.fireTableStructureChanged();
    }

	/** Returns m_propMimetype2ViewerAppMap (Properties)*/
	protected static Properties getM_propMimetype2ViewerAppMap() {
		// Returns the cached map without rebuilding it from the table.
		return m_propMimetype2ViewerAppMap;
	}

}
