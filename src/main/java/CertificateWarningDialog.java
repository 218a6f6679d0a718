import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Modal dialog asking the user whether to continue with a server whose certificate is not trusted.
 */
public class CertificateWarningDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private boolean continueAnyway = false;

	public CertificateWarningDialog(Frame frame, String host, Certificate cert) {
		super(frame, true);

		JPanel form = new JPanel(new BorderLayout());
		form.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
		form.add(new JLabel("The certificate of " + host + " is not trusted."), BorderLayout.NORTH);

		JTextArea details = new JTextArea(describe(cert));
		details.setEditable(false);
		form.add(details, BorderLayout.CENTER);

		JPanel panel = new JPanel(new GridLayout(1, 2, 5, 0));
		JButton continueButton = new JButton("Continue anyway");
		continueButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				continueAnyway = true;
				CertificateWarningDialog.this.setVisible(false);
			}
		});
		panel.add(continueButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				continueAnyway = false;
				CertificateWarningDialog.this.setVisible(false);
			}
		});
		panel.add(cancelButton);
		form.add(panel, BorderLayout.SOUTH);
		getContentPane().add(form, BorderLayout.CENTER);

		setSize(new Dimension(450, 300));
		setLocationRelativeTo(null);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Check Point Mobile Access Portal Agent");
		getRootPane().setDefaultButton(cancelButton);
	}

	private static String describe(Certificate cert) {
		if (!(cert instanceof X509Certificate)) {
			return String.valueOf(cert);
		}
		X509Certificate x509 = (X509Certificate) cert;
		StringBuilder fingerprint = new StringBuilder();
		try {
			for (byte b : MessageDigest.getInstance("SHA-256").digest(x509.getEncoded())) {
				fingerprint.append(String.format("%02X:", b));
			}
		} catch (Exception e) {
			fingerprint.append(e.getMessage());
		}
		return "Subject: " + x509.getSubjectX500Principal().getName()
				+ "\nIssuer: " + x509.getIssuerX500Principal().getName()
				+ "\nValid from: " + x509.getNotBefore()
				+ "\nValid until: " + x509.getNotAfter()
				+ "\nSHA-256 fingerprint: " + fingerprint;
	}

	public boolean doContinueAnyway() {
		return continueAnyway;
	}
}
