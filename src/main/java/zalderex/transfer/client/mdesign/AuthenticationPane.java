/*
 * Shows a modal credentials dialog for an AuthenticationModel and writes the user's input back
 * into it. setAuthenticationModel must be called before popup, because popup runs loadUI, which
 * reads the model to fill the inner AuthenticationPanel, drops rows the connection type does not
 * need and installs OK and Cancel buttons. popup then builds the title from the mode and attempt
 * count and blocks until a button or the window closes the dialog. It copies every field back into
 * the model and returns one of the three AUTH_ option codes. Labels come from the Conf resources.
 */
package zalderex.transfer.client.mdesign;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import zalderex.transfer.client.util.Conf;

/**
 * GUI used to enter authentication informations
 *
 */
public class AuthenticationPane extends JOptionPane {

    /** Closing option. */
    public final static int AUTH_CLOSED_OPTION = 99;

    /** "OK" option. */
    public final static int AUTH_OK_OPTION = 100;

    /** "Cancel" option. */
    public final static int AUTH_CANCEL_OPTION = 101;

    /** Resources & conf. */
    private Conf conf = null;

    /** Panel displayed as message in pane. */
    private AuthenticationPanel message = null;

    /** Auth model used to read and update values. */
    private AuthenticationModel model = null;

    /** Main dialog. */
    private JDialog dialog = null;

    /** Number of attempts. */
    private int attempt = 1;

    /** Parent for dialog box */
    private Container parent = null;

    /**
     * Constructor.
     *
     * @param cnf Resources & conf
     */
    public AuthenticationPane(final Conf cnf) {
        // Must stay before the panel is built: AuthenticationPanel is an inner class whose
        // initComponents reads labels through this conf, so a null conf there throws
        // NullPointerException.
        this.conf = cnf;
        this.message = new AuthenticationPanel();
    }

    /**
     * Optional; when left null, popup uses this pane's own getParent() and keeps that result for
     * later calls.
     */
    public void setParent(final Container parent) {
        this.parent = parent;
    }

    public void setAuthenticationModel(final AuthenticationModel model) {
        this.model = model;
    }

    /**
     * Return model. If dialog is closed, value displayed in model
     * is automatically updated
     */
    public AuthenticationModel getAuthenticationModel() {
        return model;
    }

    public int getAttempt() {
        return attempt;
    }

    /**
     * Only affects the dialog title, where it fills the second placeholder; nothing here
     * increments it.
     */
    public void setAttempt(final int attempt) {
        this.attempt = attempt;
    }

    /**
     * Switches the server row between the editable field and the read-only label; loadUI fills
     * both with the same text so either can be shown.
     */
    public void setServerEditable(final boolean b) {
        message.getServerTextField().setVisible(b);
        message.getServerLabelValue().setVisible(!b);
    }

    /**
     * Load values from model to UI.
     */
    protected void loadUI() {
        message.getServerLabelValue().setText(model.getServer());
        message.getServerTextField().setText(model.getServer());
        message.getRealmLabelValue().setText(model.getRealm());
        message.getSchemeLabelValue().setText(model.getScheme());
        message.getUsernameTextField().setText(model.getUsername());
        // The model holds the password as a char array; the guard is needed because new String on
        // a null array throws NullPointerException.
        if (model.getPassword() != null) {
            message.getPasswordTextField().setText(new String(model.getPassword()));
        }
        message.getHostTextField().setText(model.getHost());
        message.getDomainTextField().setText(model.getDomain());
        // Without NTLM the domain and host rows are removed; with NTLM and a non-empty host only
        // the host row goes, so the user is asked for the domain. Removed fields keep the text set
        // above, and popup still reads them back, so the model keeps those values, with a null
        // turned into an empty string by setText.
        if (!model.isNTLM()) {
            message.removeDomain();
            message.removeHost();
        } else if (model.getHost() != null && model.getHost().length() > 0) {
            message.removeHost();
        }
        // Scheme and realm are only shown for HTTP; for FTP these read-only rows are removed.
        if (!model.isHttp()) {
            message.removeScheme();
            message.removeRealm();
        }
        // Shared by the Enter key and the OK button: storing the code as the pane value and
        // disposing the dialog ends the blocking setVisible call in popup.
        final Action action = new AbstractAction() {
            public void actionPerformed(final ActionEvent ev) {
                setValue(new Integer(AUTH_OK_OPTION));
                dialog.dispose();
            }
        };
        // WHEN_IN_FOCUSED_WINDOW makes Enter confirm from any field; the key string here must
        // match the action map entry on the next line.
        this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "AUTH_YES_OPTION");
        this.getActionMap().put("AUTH_YES_OPTION", action);
        JButton okButton = new JButton(conf.getResource("authentication.confirm.yes"));
        okButton.addActionListener(action);
        JButton cancelButton = new JButton(conf.getResource("authentication.confirm.no"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ev) {
                setValue(new Integer(AUTH_CANCEL_OPTION));
                dialog.dispose();
            }
        });
        // Custom buttons replace the standard option buttons, so the pane value is only an AUTH_
        // code when one of these listeners sets it.
        final Object[] options = new Object[] {okButton, cancelButton};
        this.setMessage(message);
        this.setOptions(options);
        this.setMessageType(JOptionPane.QUESTION_MESSAGE);
        this.setOptionType(JOptionPane.DEFAULT_OPTION);
    }

    /**
     * Display dialog. If user modify values, model is automatically updated.
     *
     * @return Integer indicating action
     */
    public int popup() {
        // loadUI runs on each popup, rebuilding the buttons and key binding, and it dereferences
        // the model, so a model must be set first.
        loadUI();
        int selection = AUTH_CLOSED_OPTION;
        String title;
        String mode = "FTP";
        if (model.isHttp()) {
            mode = "HTTP";
        }
        // The title pattern receives the mode as its first argument and the attempt as its second,
        // e.g. HTTP on attempt 2 gives {"HTTP", 2}; a proxy prompt uses a different resource key.
        final Object[] args = new Object[] {mode, new Integer(attempt)};
        if (model.isProxy()) {
            title = MessageFormat.format(conf.getResource("authentication.title.proxy"), args);
        } else {
            title = MessageFormat.format(conf.getResource("authentication.title"), args);
        }
        if (parent == null) {
            parent = this.getParent();
        }
        // createDialog returns a modal dialog, so setVisible below blocks until one of the actions
        // or the window close disposes it.
        dialog = this.createDialog(parent, title);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
        // A value that is not an Integer, as after closing the window instead of pressing a
        // button, leaves selection at AUTH_CLOSED_OPTION.
        if (this.getValue() != null && this.getValue() instanceof Integer) {
            selection = ((Integer) this.getValue()).intValue();
        }
        // update model
        model.setUsername(message.getUsernameTextField().getText());
        // Fields are copied back whatever the selection, including Cancel, so callers must check
        // the return code before using the new values; the password goes back as the char array
        // from the field.
        model.setPassword(message.getPasswordTextField().getPassword());
        model.setDomain(message.getDomainTextField().getText());
        model.setHost(message.getHostTextField().getText());
        model.setServer(message.getServerTextField().getText());
        return selection;
    }

    /**
     * Panel used as message to ask for authentication informations.
     * User input is copied to the model when the dialog closes.
     */
    public class AuthenticationPanel extends JPanel {

        /**
         * Each row is a label plus a value component; the getters and remove methods let the outer
         * pane fill and prune these after construction.
         */
        private JLabel domainLabel;
        private JTextField domainTextField;
        private JLabel hostLabel;
        private JTextField hostTextField;
        private JLabel passwordLabel;
        private JPasswordField passwordTextField;
        private JLabel realmLabel;
        private JLabel realmLabelValue;
        private JLabel schemeLabel;
        private JLabel schemeLabelValue;
        private JLabel serverLabel;
        private JLabel serverLabelValue;
        private JTextField serverTextField;
        private JLabel usernameLabel;
        private JTextField usernameTextField;

        /** Creates new form AuthenticationPanel */
        public AuthenticationPanel() {
            initComponents();
        }

        /**
         * Removes the pair from the panel only; the field objects stay reachable through the
         * getters and keep their text.
         */
        public void removeScheme() {
            this.remove(schemeLabel);
            this.remove(schemeLabelValue);
        }

        public void removeRealm() {
            this.remove(realmLabel);
            this.remove(realmLabelValue);
        }

        public void removeDomain() {
            this.remove(domainLabel);
            this.remove(domainTextField);
        }

        public void removeHost() {
            this.remove(hostLabel);
            this.remove(hostTextField);
        }

        public JTextField getDomainTextField() {
            return domainTextField;
        }

        public JTextField getHostTextField() {
            return hostTextField;
        }

        public JPasswordField getPasswordTextField() {
            return passwordTextField;
        }

        public JLabel getRealmLabelValue() {
            return realmLabelValue;
        }

        public JLabel getSchemeLabelValue() {
            return schemeLabelValue;
        }

        public JLabel getServerLabelValue() {
            return serverLabelValue;
        }

        public JTextField getServerTextField() {
            return serverTextField;
        }

        public JTextField getUsernameTextField() {
            return usernameTextField;
        }

        /**
         * Replaces only the stored reference; the component already added by initComponents stays
         * in the layout.
         */
        public void setSchemeLabelValue(JLabel schemeLabelValue) {
            this.schemeLabelValue = schemeLabelValue;
        }

        public JLabel getServerLabel() {
            return serverLabel;
        }

        public void setServerLabel(final JLabel serverLabel) {
            this.serverLabel = serverLabel;
        }

        public void setServerLabelValue(final JLabel serverLabelValue) {
            this.serverLabelValue = serverLabelValue;
        }

        public JLabel getUsernameLabel() {
            return usernameLabel;
        }

        public void setUsernameLabel(final JLabel usernameLabel) {
            this.usernameLabel = usernameLabel;
        }

        public void setUsernameTextField(final JTextField usernameTextField) {
            this.usernameTextField = usernameTextField;
        }

        /**
         * Lays out a two-column grid with labels in column 0 and values in column 1; rows go
         * server 0, scheme 1, realm 2, username 3, password 4, domain 5, host 6. Add order differs
         * from row order, so gridy alone fixes where each row appears.
         */
        private void initComponents() {//GEN-BEGIN:initComponents
            GridBagConstraints gridBagConstraints = null;

            serverLabel = new JLabel();
            serverLabelValue = new JLabel();
            serverTextField = new JTextField();
            schemeLabel = new JLabel();
            schemeLabelValue = new JLabel();
            usernameLabel = new JLabel();
            usernameTextField = new JTextField();
            passwordLabel = new JLabel();
            passwordTextField = new JPasswordField();
            hostLabel = new JLabel();
            hostTextField = new JTextField();
            domainLabel = new JLabel();
            domainTextField = new JTextField();
            realmLabel = new JLabel();
            realmLabelValue = new JLabel();

            this.setLayout(new GridBagLayout());

            // The server row sets no gridx or gridy and relies on relative placement, being the
            // first components added.
            serverLabel.setText(conf.getResource("authentication.server"));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.insets = new Insets(0, 2, 2, 2);
            this.add(serverLabel, gridBagConstraints);

            // This constraints object is also used for serverTextField; GridBagLayout copies
            // constraints on add, so sharing it does not link the two.
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(0, 2, 2, 2);
            this.add(serverLabelValue, gridBagConstraints);

            // Starts hidden so the read-only label shows until setServerEditable(true) swaps them.
            serverTextField.setVisible(false);
            this.add(serverTextField, gridBagConstraints);

            schemeLabel.setText(conf.getResource("authentication.scheme"));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.insets = new Insets(2, 2, 2, 2);
            this.add(schemeLabel, gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(2, 2, 2, 2);
            this.add(schemeLabelValue, gridBagConstraints);

            // Without a username resource the row is not added, yet popup still copies the
            // detached field's text into the model.
            final String usernameStr = conf.getResource("authentication.username");
            if (usernameStr != null) {
                usernameLabel.setText(usernameStr);
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 3;
                gridBagConstraints.anchor = GridBagConstraints.WEST;
                // The larger top inset of 12 separates the credential rows from the information
                // rows above.
                gridBagConstraints.insets = new Insets(12, 4, 4, 4);
                this.add(usernameLabel, gridBagConstraints);

                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 1;
                gridBagConstraints.gridy = 3;
                gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                // weightx 1.0 here and on the password field lets column 1 take any extra width.
                gridBagConstraints.weightx = 1.0;
                gridBagConstraints.insets = new Insets(12, 4, 4, 4);
                this.add(usernameTextField, gridBagConstraints);
            }

            passwordLabel.setText(conf.getResource("authentication.password"));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 4;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            this.add(passwordLabel, gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 4;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            this.add(passwordTextField, gridBagConstraints);

            // Host is added before domain but sits one row lower, at gridy 6.
            hostLabel.setText(conf.getResource("authentication.host"));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 6;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            this.add(hostLabel, gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 6;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            this.add(hostTextField, gridBagConstraints);

            domainLabel.setText(conf.getResource("authentication.domain"));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 5;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            this.add(domainLabel, gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 5;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            this.add(domainTextField, gridBagConstraints);

            // Realm is added last yet placed at row 2, between scheme and username.
            realmLabel.setText(conf.getResource("authentication.realm"));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.insets = new Insets(2, 2, 2, 2);
            this.add(realmLabel, gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(2, 2, 2, 2);
            this.add(realmLabelValue, gridBagConstraints);
        }//GEN-END:initComponents
    }
}
