/*
 * Creates a PKCS12 keystore holding a new RSA key pair with a self-signed certificate, then
 * exports that certificate as a PEM file. It also runs arbitrary keytool command lines. All of
 * this works by starting the platform keytool as a child process. Files go in the directory given
 * at construction, and each step reports success or failure through MessageHandler and returns a
 * boolean.
 */
package com.adobe.cfsetup;

import com.adobe.cfsetup.constants.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KeytoolUtils {
  /**
   * Directory that is joined with File.separator to each file name.
   */
  private final String sslKeyStoreLocation;

  public KeytoolUtils(String sslKeyStoreLocation) {
    this.sslKeyStoreLocation = sslKeyStoreLocation;
  }

  /**
   * The export runs only if the keystore was created, so an existing keystore file stops both
   * steps.
   */
  public boolean generateKeyAndCertificate(String dname, String keystoreFileName, String password) {
    boolean retVal = generateCertificate(dname, keystoreFileName, password);
    if(retVal) {
      retVal = this.generatePublicKey(keystoreFileName, password);
    }
    return retVal;
  }

  private String getConfPathWithFilename(String fileName) {
    return this.sslKeyStoreLocation + File.separator + fileName;
  }

  private boolean generateCertificate(String dname, String keystoreFileName, String password) {

    String confPathWithFileName = this.getConfPathWithFilename(keystoreFileName);
    // The alias is the text before the first dot: server.p12 gives server, and my.store.p12 gives
    // my. generatePublicKey derives the same alias, which is how the export finds the entry.
    String alias = keystoreFileName.split("\\.")[0];

    File keystoreFile = new File(confPathWithFileName);

    if(keystoreFile.exists()){
      MessageHandler.getInstance().showError(Messages.getString("ssl.keystoreFileExists", keystoreFileName));
      return false;
    }

    // Key and store use the same password, and the certificate is valid for 365 days from
    // creation.
    boolean success = runKeytool("-genkeypair",
        "-alias", alias,
        "-keyalg", "RSA",
        "-sigalg", "SHA256withRSA",
        "-dname", dname,
        "-validity", "365", "-storetype", "pkcs12",
        "-keypass", password,
        "-keystore", confPathWithFileName,
        "-storepass", password);
    if(success){
      MessageHandler.getInstance().showInfo(Messages.getString("ssl.keystoreFileCreatedSuccessfully", confPathWithFileName));
    }
    else{
      MessageHandler.getInstance().showError(Messages.getString("ssl.keystoreFileCreationFail"));
    }
    return success;
  }

  private boolean generatePublicKey(String keystoreFileName, String password) {

    String fileNameWithoutExtension = keystoreFileName.split("\\.")[0];
    String publicKeyFileName = fileNameWithoutExtension + "_public.pem";

    String confPathWithKeyStoreName = getConfPathWithFilename(keystoreFileName);
    String confPathWithPublicKeyFileName = getConfPathWithFilename(publicKeyFileName);

    new File(confPathWithPublicKeyFileName);


    // -rfc writes the certificate as Base64 PEM text to <base>_public.pem beside the keystore, for
    // example server_public.pem.
    boolean success = this.runKeytool("-export",
        "-alias", fileNameWithoutExtension,
        "-keystore", confPathWithKeyStoreName,
        "-rfc", "-file", confPathWithPublicKeyFileName,
        "-storepass", password);
    if(success){
      MessageHandler.getInstance().showInfo(Messages.getString("ssl.publickeyFileCreatedSuccessfully", confPathWithPublicKeyFileName));
    }
    else{
      MessageHandler.getInstance().showError(Messages.getString("ssl.publickeyFileCreationFail"));
    }
    return success;
  }

  /**
   * Returns false without starting a process if parsing throws, for example on a null command.
   */
  public boolean execute(String command) {
    String[] options;
    try {
      options = this.parse(command);
    } catch (Exception ex) {
      MessageHandler.getInstance().showInfo(Messages.getString("ssl.keytoolExecuteFail", ex.getClass().getSimpleName(), ex.getMessage()));
      return false;
    }
    return this.runKeytool(options);
  }

  /**
   * keytool is found through the process search path. Only exit code 0 counts as success, and any
   * exception, including an interrupted wait, is reported and returns false.
   */
  private boolean runKeytool(String... options) {
    try {
      List<String> commandList = new ArrayList<>();
      commandList.add("keytool");
      commandList.addAll(Arrays.asList(options));
      ProcessBuilder processBuilder = new ProcessBuilder(commandList);
      // Output is discarded so the process cannot block on a full pipe, and input is closed so
      // a prompt ends instead of waiting.
      processBuilder.redirectErrorStream(true);
      processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
      Process process = processBuilder.start();
      process.getOutputStream().close();
      int exitCode = process.waitFor();
      return exitCode == 0;
    } catch (Exception ex) {
      MessageHandler.getInstance().showInfo(Messages.getString("ssl.keytoolExecuteFail", ex.getClass().getSimpleName(), ex.getMessage()));
      return false;
    }
  }

  // Splits the command on whitespace into keytool arguments, keeping double-quoted text together.
  private String[] parse(String command) {
    // Quotes are removed and only toggle grouping; there is no escape character. For example,
    // -dname "CN=a, O=b" -v gives -dname, CN=a, O=b and -v. A pair of empty quotes gives an empty
    // argument, and an unclosed quote keeps the rest of the line as one argument.
    List<String> options = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean inToken = false;
    // Trimming means leading and trailing whitespace never produce empty arguments. A blank
    // command yields an empty array, so keytool runs with no arguments.
    for (char c : command.trim().toCharArray()) {
      if (c == '"') {
        inQuotes = !inQuotes;
        inToken = true;
      } else if (!inQuotes && Character.isWhitespace(c)) {
        if (inToken) {
          options.add(current.toString());
          current.setLength(0);
          inToken = false;
        }
      } else {
        current.append(c);
        inToken = true;
      }
    }
    if (inToken) {
      options.add(current.toString());
    }
    return options.toArray(new String[0]);
  }

}
