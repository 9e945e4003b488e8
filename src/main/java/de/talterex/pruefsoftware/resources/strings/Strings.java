/*
 * Holds fixed string constants and the translatable texts of the user interface. The static
 * initializer hands this class to Eclipse NLS, which loads the properties bundle named by
 * BUNDLE_NAME for the current locale and assigns each value to the public static non-final field
 * whose name equals its key, while the final constants are left alone. Other classes read the
 * fields directly, for example Strings.X509 in the PEM importer and Strings.AboutShell as the
 * About window title, so a field and its bundle key must be renamed together.
 */
package de.talterex.pruefsoftware.resources.strings;

import org.eclipse.osgi.util.NLS;

public class Strings extends NLS {
	/**
	 * Base name of the message bundle; NLS turns it into a classpath path to Strings.properties in
	 * this package and prefers a locale-specific variant of that file when one exists.
	 */
	private static final String BUNDLE_NAME = "de.talterex.pruefsoftware.resources.strings.Strings"; //$NON-NLS-1$

	// charsets for language
	public static final String TEXTENCODING = "LATIN9";
	
	// some useful constants
	public static final String SPACE = " ";

	/**
	 * Matched against SWT.getPlatform() by AboutShell, which applies its macOS window settings and
	 * the larger license font only when the two are equal.
	 */
	public static final String COCOA = "cocoa";

	// keystore password
	public static final String KEYSTORE_PASSWORD = "CERTIFICATES_ONLY";

	// certificate handling
	public static final String PKCS12 = "PKCS12";
	/**
	 * Standard JCA algorithm name used for certificate path validation and trust managers.
	 */
	public static final String PKIX = "PKIX";
	/**
	 * Type name passed to CertificateFactory.getInstance together with the BC provider when
	 * PEMImporter turns a parsed certificate into an X509Certificate.
	 */
	public static final String X509 = "X.509";
	/**
	 * Without a hyphen this is not a JCA message digest name; that spelling appears inside
	 * signature algorithm names such as SHA256withRSA, while the hyphenated SHA-256 and SHA-1
	 * below are the digest names.
	 */
	public static final String SHA256 = "SHA256";
	public static final String SHA_256 = "SHA-256";
	public static final String SHA_1 = "SHA-1";
	public static final String RSA = "RSA";	// Rivest-Shamir-Adleman Signature
	public static final String ECDSA = "ECDSA";	// Elliptic Curve Digital Signature
	
	// file extensions
	public static final String FILE_EXTENSION_XML = "xml";
	/**
	 * Each extension comes in up to three spellings: bare, with a leading dot, and as a wildcard
	 * pattern of the kind file dialog filters take.
	 */
	public static final String FILE_EXTENSION_XML_FULL = ".xml";
	public static final String FILE_EXTENSION_FILER_XML = "*.xml";
	
	/**
	 * Four certificate extensions are listed, but separate wildcard patterns exist only for pem
	 * and der.
	 */
	public static final String FILE_EXTENSION_PEM = "pem";
	public static final String FILE_EXTENSION_DER = "der";
	public static final String FILE_EXTENSION_CRT = "crt";
	public static final String FILE_EXTENSION_CER = "cer";
	public static final String FILE_EXTENSION_FILER_PEM = "*.pem";
	public static final String FILE_EXTENSION_FILER_DER = "*.der";
	/**
	 * One array element holds all four patterns separated by semicolons, so an SWT file dialog
	 * given this array shows them as a single filter that matches any of the four.
	 */
	public static final String[] FILE_EXTENSION_FILER_CRT_COMMON = {"*.pem; *.der; *.cer; *.crt"};
	
	public static final String FILE_EXTENSION_CSV = "csv";
	public static final String FILE_EXTENSION_CSV_FULL = ".csv";
	public static final String FILE_EXTENSION_FILER_CSV = "*.csv";
	

	// ressource bundle definitions
	public static final String RESSOUCES_DEFINITIONS_VDAI_IMPORT_XSD = "/de/talterex/pruefsoftware/resources/definitions/vdai-import-2014-01-01.xsd";
	public static final String RESSOUCES_IMAGES_BUTTON_IMPORTCERT = "/de/talterex/pruefsoftware/resources/images/Automatenzertifikat_importieren.png";
	public static final String RESSOUCES_IMAGES_BUTTON_VERIFYDATA = "/de/talterex/pruefsoftware/resources/images/Buchungsdaten_verifizieren.png";
	public static final String RESSOUCES_IMAGES_BUTTON_EXPORTDATA = "/de/talterex/pruefsoftware/resources/images/Buchungsdaten_exportieren.png";
	/**
	 * Resource paths start with a slash so Class.getResourceAsStream resolves them from the
	 * classpath root instead of relative to the calling class's package; AboutShell loads this
	 * logo and the next one this way.
	 */
	public static final String RESSOUCES_IMAGES_VDAI = "/de/talterex/pruefsoftware/resources/images/vdai_150x150.gif";
	public static final String RESSOUCES_IMAGES_FRAUNHOFER_AISEC = "/de/talterex/pruefsoftware/resources/images/aisec_190x52.gif";
	
	// other constants
	public static final String VERIFICATION_STATUS_PERCENT = "%.2f%%";
	/**
	 * Untranslated lowercase status words, kept apart from the translatable valid and invalid
	 * fields further down, whose text NLS sets per locale.
	 */
	public static final String VALID = "valid";
	public static final String INVALID = "invalid";
	/**
	 * MessageFormat-style pattern: binding it with one argument replaces {0}, so binding it with
	 * the text of Strings.File yields that text followed by a colon.
	 */
	public static final String LABELFORMAT = "{0}:";

	
	// the translatable strings
	public static String lblCRLCheck;
	/**
	 * From here on the fields have no initializer and stay null until the static block runs; NLS
	 * then fills each one from the bundle key of the same name.
	 */
	public static String lblCRLCheckInfo;
	public static String Application;
	/**
	 * Version, Revision, Hash and Date are the prefixes AboutShell puts before a colon and a tab
	 * in its software information tab.
	 */
	public static String Version;
	public static String Revision;
	public static String Hash;
	public static String Date;
	public static String Remove;
	public static String AboutActionFormat;
	public static String AboutAction;
	public static String Preferences;
	public static String HideActionFormat;
	public static String QuitActionFormat;
	public static String KEYSTORE;
	public static String File;
	public static String Information;
	public static String Help;
	public static String Result;
	public static String Progress;
	public static String numberOfSucessfullyImportedFiles;
	public static String numberOfAlreadyExistingImportFiles;
	public static String lblMultiImportGuiTitle;
	public static String trclmnPathToFile;
	public static String numberOfNotImportedFiles;
	public static String msgBoxSettingRequired;
	public static String mbPathToLocalFilesNotFound;
	public static String mntmImportMachineCertificate;
	public static String mbNoCertificateMatching;
	public static String mbNoFiskalFileFound;
	public static String btnImportDirectory;
	public static String btnImportMachineCertificate;
	public static String btnImportCertificate;
	public static String btnImportFiscalData;
	public static String btnBackToMainApplication;
	public static String tbtmPathToFiles;
	public static String lblPathToLocalFilesDirectory;
	public static String btnAbort;
	public static String btnOpenDirectory;
	public static String mntmVerifyData;
	public static String btnVerifyData;
	public static String mntmExportData;
	public static String btnExportData;
	public static String Subject;
	public static String Issuer;
	public static String fromTime;
	public static String toTime;
	public static String fromSequence;
	public static String toSequence;
	public static String btnActualize;
	public static String btnResetFilters;
	public static String filterTitle;
	public static String timeFilter;
	public static String sequenceFilter;
	public static String invalidRegistrationNumber;
	public static String expectedRegistrationNumberPattern;
	public static String registrationNumber;
	public static String startDateFile;
	public static String endDateFile;
	public static String startSeqFile;
	public static String endSeqFile;
	public static String saldo1File;
	public static String startDateSelection;
	public static String endDateSelection;
	public static String startSeqSelection;
	public static String endSeqSelection;
	public static String saldo1Selection;
	public static String checkFile;
	public static String cumulatedSaldo1;
	public static String CommonName;
	public static String Organization;
	public static String OrganizationalUnit;
	public static String Locality;
	public static String Country;
	public static String NotValidBefore;
	public static String ValidNotValidAfter;
	public static String Validity;
	public static String TrustAnchor;
	public static String DateFormat;
	/**
	 * A String field that shares its name with the AboutShell class; it supplies that window's
	 * title.
	 */
	public static String AboutShell;
	/**
	 * The four tab titles and the three label texts from here on are set by AboutShell on its tabs
	 * and labels.
	 */
	public static String tbtmSoftwareInformation;
	public static String tbtmLicenseInformation;
	public static String tbtmContactInformation;
	public static String tbtmDeveloperContactInformation;
	public static String lblVdaiAdress;
	public static String lblDevelopedByFraunhofer;
	public static String lblDevelopmentStatement;
	public static String tbtmRootCAs;
	public static String btnDelete;
	public static String btnImport;
	public static String lblSignAlgName;
	public static String lblFingerprint;
	public static String lblSerialNumber;
	public static String lblValidContentValid;
	public static String lblValidContentSelfSigned;
	public static String lblValidContentInvalid;
	public static String lblReasonContentRevoked;
	public static String lblReasonContentExpired;
	public static String lblReasonContentNotYetValid;
	public static String lblReasonContentNoCRLFound;
	public static String lblReasonContentInvalid;
	public static String lblReason;
	public static String IllegalKeySizeMessageTitle;
	public static String IllegalKeySizeMessage;
	public static String Open;
	public static String Save;
	public static String ResultMessageTitle;
	public static String ResultMessageTitleCertificateChainVerificationFailed;
	public static String ResultMessageAllOK;
	public static String ResultMessageCertificateChainVerificationFailed;
	public static String ResultMessageCertImportFailed;
	public static String ResultMessageTitleCertImportFailed;
	public static String ResultMessageSomeFailed;
	public static String WarningMessageTitle;
	public static String WarningMessageImportOfCAasMachineCert;
	public static String ErrorMessageTitle;
	public static String ErrorMessageImportOfMachineAsCACert;
	public static String valid;
	public static String invalid;
	public static String expired;
	public static String notyetvalid;
	public static String revoked;
	public static String selfsigned;
	public static String noCRLfound;
	public static String partially_invalid;
	public static String pHash;
	public static String lastHash;
	public static String incorrect;
	public static String XMLStructureInvalidMessage;
	public static String headerValid;
	public static String headerPossiblyInvalid;
	public static String headerAnd1stEntryValid;
	public static String headerOr1stEntryInvalid;
	public static String signatureInvalid;
	public static String blocksignatureInvalid;
	public static String base64encodingIncorrect;
	public static String hashInvalid;
	public static String sequenceNumberFormat;
	public static String sequenceNumbersFormat;
	public static String sequenceNumberPossiblyInvalidFormat;
	public static String error_during_verification;
	public static String MediaTableName;
	public static String MediaTableDescriptionFormat;
	public static String DataSupplierEntryCommentStartFormat;
	public static String DataSupplierEntryCommentContinueFormat;
	public static String ExportMessageTitle;
	public static String ExportMessageSuccessFormat;
	public static String ExportMessageFail;
	public static String msgBoxSequencesNotContinuous;
	public static String unknown;
	public static String DetailsMessageTitle;
	public static String DetailsMessageText;
	/**
	 * New translatable fields belong before the static block and without an initializer: an
	 * initializer on a field declared after the block would run later and overwrite the value NLS
	 * assigned.
	 */
	public static String LoadingPleaseWait;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Strings.class);
	}
}
