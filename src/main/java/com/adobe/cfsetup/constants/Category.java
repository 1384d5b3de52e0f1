/*
 * Lists the setting categories the tool can address, each tied to the configuration file that
 * holds it and to two flags: whether it is multi-level and whether it is offered in serverless
 * (Lambda) mode. User text becomes a category through of, which shows an error and throws on an
 * unknown name, or through getCategory, which returns an empty Optional instead. getValues leaves
 * out categories that are not serverless-compatible when AbstractCommand.isLambda is set. Several
 * categories share one file; for example CUSTOMTAG, MAPPING, RUNTIME and CACHING all name
 * neo-runtime.xml.
 */
package com.adobe.cfsetup.constants;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.exception.CFSetupException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Setting categories and the configuration files that back them.
 *
 */

public enum Category {
    /**
     * The second argument sets isMultiLevel and the third sets isServerlessCompatible. A constant
     * that omits them keeps the field defaults of false and true, so MAIL is single-level and
     * serverless-compatible, while CUSTOMTAG is multi-level and serverless-compatible.
     */
    CLIENTVARIABLE("neo-clientstore.xml",true,false),
    CUSTOMTAG("neo-runtime.xml",true),
    COM("neo-comobjmap.xml",false,false),
    DEBUG("neo-debug.xml",false,false),
    DOCUMENT("neo-document.xml",false,false),
    DOTNET("neo-dotnet.xml",false,false),

    EVENTGATEWAYSETTING("neo-event.xml",false,false),
    CHART("neo-graphing.xml",false,false),
    CHATMODEL("neo-ai.xml", true),
    LOGGING("neo-logging.xml",false,false),
    MAIL("neo-mail.xml"),
    MAPPING("neo-runtime.xml", true),
    METRIC("neo-metric.xml",false,false),
    RUNTIME("neo-runtime.xml"),
    CACHING("neo-runtime.xml"),
    WATCH("neo-watch.xml",false,false),
    WEBSOCKET("neo-websocket.xml",false,false),

    PROBECONFIG("neo-probe.xml",false,false),
    SECURITY("neo-security.xml", true,false),
    JVM("jvm.config", true,false),

    EVENTGATEWAYINSTANCE("neo-event.xml", true,false),
    SCHEDULETASK("neo-cron.xml", true,false),
    DATASOURCE("neo-datasource.xml", true),
    PDFSERVICE("neo-document.xml", true, false),
    EVENTGATEWAYTYPE("neo-event.xml", true, false),
    SOLR("neo-solr.xml", true, false),

    CLOUDCREDENTIAL("neo-cloudcredential.xml", true),
    CLOUDCONFIGURATION("neo-cloud-config.xml", true),
    SPCONFIGURATION("neo-saml.xml", true, false),
    IDPCONFIGURATION("neo-saml.xml", true, false),

    REST("neo-jaxrs.xml", true),
    PROBE("neo-probe.xml", true, false),
    WEBSERVICE("neo-xmlrpc.xml", true, false),

    SERVER("server.xml", true,false),
    NOSQL("neo-nosql-datasource.xml",true),
    MONITORING("neo-monitoring.xml",false,false),

    SANDBOX("neo-security.xml",true,false),
    USER("neo-security.xml",true,false),

    SAMLCONFIG("neo-security.xml"),
    LDAPCONFIG("neo-security.xml"),

    GRAPHQLCLIENTCONFIG("neo-graphql-config.xml", true,false),
    GRAPHQLSERVICECONFIG("pom.xml", true,false),

    VECTORSTORE("neo-vectorstore.xml", true, false),
    EMBEDDINGMODEL("neo-ai.xml", true, false),
    MCPSERVER("neo-ai.xml", true, false),
    ;

  private String fileName;
  private boolean isMultiLevel = false;

   private boolean isServerlessCompatible = true;

  public String getFileName() {
    return fileName;
  }

  public boolean isMultiLevel() {
    return isMultiLevel;
  }

  public boolean isServerlessCompatible() {

      return this.isServerlessCompatible;
  }

  Category(String filename) {
    this.fileName = filename;
  }

  Category(String filename, boolean isMultiLevel) {
    this.fileName = filename;
    this.isMultiLevel = isMultiLevel;
  }

  Category(String filename, boolean isMultiLevel,boolean isServerlessCompatible) {
    this.fileName = filename;
    this.isMultiLevel = isMultiLevel;
    this.isServerlessCompatible = isServerlessCompatible;
  }

  public static class CategoryComparator implements Comparator<Category> {
    @Override
    public int compare(Category o1, Category o2) {
      // Orders by constant name as text, so CACHING sorts before CHART; the enum's own compareTo
      // follows declaration order instead.
      return o1.name().compareTo(o2.name());
    }
  }

  public static Category[] getValues() {
      // Outside Lambda mode every category is returned in declaration order, as the fresh array
      // that values() builds.
      if(!AbstractCommand.isLambda) {
          return Category.values();
      }

    // in Lambda mode only serverless-compatible categories are offered
    List<Category> categories = new ArrayList<>();
    for(Category category : Category.values()){
      if(category.isServerlessCompatible()){
        categories.add(category);
      }
    }
    Category[] finalCategories = categories.toArray(new Category[0]);
    // Arrays.sort uses the enum's natural order, the ordinal, so the filtered array stays in
    // declaration order rather than name order.
    Arrays.sort(finalCategories);
    return finalCategories;
  }

  public static Category of(String value) {
    try{
      // Matching ignores case because the input is upper-cased first, so "mail" and "Mail" both
      // give MAIL. A null value throws NullPointerException here, which the catch does not handle.
      return Enum.valueOf(Category.class, value.toUpperCase());
    } catch (IllegalArgumentException ex){
      // The message is shown to the user and then thrown with the same text, so callers get both
      // printed output and a CFSetupException.
      MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory1", value));
      throw new CFSetupException(Messages.getString("invalidSettingCategory1", value));
    }
  }

  public static Optional<Category> getCategory(String value) {
    try{
      // Uses the same case-insensitive lookup as of, but an unknown name yields an empty Optional
      // and prints nothing.
      return Optional.of(Enum.valueOf(Category.class, value.toUpperCase()));
    } catch (IllegalArgumentException ex){
      return Optional.empty();
    }
  }

}
