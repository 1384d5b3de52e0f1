/*
 * Keeps the SAML identity-provider and service-provider configurations in one serialized
 * ConfigMap, samlSettings, under the IdentityProvidersMap and ServiceProvidersMap keys. The
 * constructor calls load, which deserializes the file and rebuilds idpConfig and spConfig as typed
 * maps, converting plain map entries with Jackson. Each add, modify and delete method validates
 * its input, changes idpConfig or spConfig, puts that map back into samlSettings and then calls
 * store, which serializes the whole of samlSettings. Failures are thrown as the nested
 * ApplicationException subclasses, which carry the alias or the names of the missing fields.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.runtime.ApplicationException;
import coldfusion.saml.IdpConfiguration;
import coldfusion.saml.SpConfiguration;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;
import coldfusion.util.RB;

import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class SamlService extends ServiceBase {
    private File samlServiceFile;
    private String seed;
    /**
     * May be replaced by load; entries added here reach the file only after this map is put back
     * into samlSettings.
     */
    private Map<String, IdpConfiguration> idpConfig;
    private Map<String, SpConfiguration> spConfig;
    public ConfigMap samlSettings;
    private String rootDir;

    private static final String IDP_LIST = "IdentityProvidersMap";
    private static final String SP_LIST = "ServiceProvidersMap";

    /**
     * Any ServiceException from load is rethrown as CFSetupException, so a constructed instance
     * always has samlSettings set.
     */
    public SamlService(File serviceFile, String rootdir) {
        samlServiceFile = serviceFile;
        rootDir = rootdir;
        idpConfig = new ConfigMap();
        spConfig = new ConfigMap();
        try {
            load();
        } catch (ServiceException e) {
            throw new CFSetupException("Error while loading SamlService, ", e );
        }
    }

    public String getRootDir() {
        return rootDir;
    }

    /**
     * Checks run in this order: alias present, alias at most 50 characters, field validation, then
     * duplicate alias, so missing fields are reported before a name clash. Raw metadata is
     * HTML-unescaped first, so &lt;EntityDescriptor&gt; is validated and stored as
     * <EntityDescriptor>.
     */
    public void addIdpMetadata(String alias, Object configObject)
    {
        IdpConfiguration config = (IdpConfiguration) configObject;
        if(StringUtils.isEmpty(alias)) {
            throw new IdMetadataException(Messages.getString("SAML.AliasEmptyIDP"));
        }
        if(alias.length()>50) {
            throw new IdMetadataException(Messages.getString("SAML.AliasTooLong"));
        }
        if(config.getMetadataRaw()!=null) {
            config.setMetadataRaw(StringEscapeUtils.unescapeHtml4(config.getMetadataRaw()));
        }
        List<String> errors = validateIdpSettings(config);
        if (errors.isEmpty()) {
            if (idpConfig.containsKey(alias)) {
                throw new IdpNameAlreadyExistsException(alias);
            }
            idpConfig.put(alias, config);
            // Putting the map back matters because load may have swapped idpConfig for a new map
            // that samlSettings does not yet hold.
            samlSettings.put(IDP_LIST, idpConfig);
            this.store();
        }
        else {
            throw new IdpException(errors);
        }
    }

    /**
     * Renames by removing oldAlias and adding newAlias, which replaces any entry already under
     * newAlias. Unlike add, this method has no length check and does no unescaping.
     */
    public void modifyIdpMetadata(String oldAlias, String newAlias, Object configObject)
    {
        IdpConfiguration config = (IdpConfiguration) configObject;
        if(StringUtils.isEmpty(oldAlias) || StringUtils.isEmpty(newAlias)) {
            throw new IdMetadataException(RB.getString(this, "SAML.AliasEmptyIDP"));
        }
        List<String> errors = validateIdpSettings(config);
        if (errors.isEmpty()) {
            if(idpConfig.containsKey(oldAlias)) {
                idpConfig.remove(oldAlias);
                idpConfig.put(newAlias, config);
                samlSettings.put(IDP_LIST, idpConfig);
                this.store();
            }
            else {
                throw new IdpNotFoundException(oldAlias);
            }
        }
        else {
            throw new IdpException(errors);
        }
    }

    public void deleteIdpMetadata(String alias)
    {
        if(idpConfig.containsKey(alias)) {
            idpConfig.remove(alias);
            samlSettings.put(IDP_LIST, idpConfig);
            this.store();
        }
        else {
            throw new IdpNotFoundException(alias);
        }
    }

    /**
     * Returns a new map ordered by case-sensitive alias; its values are the same configuration
     * objects this service holds.
     */
    public Map<String, Object> getAllIdpConfig() {
        final Map<String,Object> sortedMap = new LinkedHashMap<>();
        this.idpConfig.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEachOrdered(x -> sortedMap.put(x.getKey(), x.getValue()));
        return sortedMap;
    }

    /**
     * Same ordering and sharing as getAllIdpConfig, for service providers.
     */
    public Map<String, Object> getAllSpConfig() {
        final Map<String,Object> sortedMap = new LinkedHashMap<>();
        this.spConfig.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEachOrdered(x -> sortedMap.put(x.getKey(), x.getValue()));
        return sortedMap;
    }

    /**
     * The entity ID must differ from every stored provider's, compared case-sensitively; this runs
     * before field validation and the duplicate-alias check.
     */
    public void addSpMetadata(String alias, Object configObject)
    {
        SpConfiguration config = (SpConfiguration) configObject;
        if(StringUtils.isEmpty(alias)) {
            throw new SpMetadataException(Messages.getString("SAML.AliasEmptySP"));
        }
        if(alias.length()>50) {
            throw new SpMetadataException(Messages.getString("SAML.AliasTooLong"));
        }
        if (entityIdExists(config.getEntityId())) {
            throw new SpMetadataException(Messages.getString("SAML.DuplicateEntityId"));
        }
        List<String> errors = validateSpSettings(config);
        if (errors.isEmpty()) {
            if(spConfig.containsKey(alias)) {
                throw new SpNameAlreadyExistsException(alias);
            }
            spConfig.put(alias, config);
            samlSettings.put(SP_LIST, spConfig);
            this.store();
        }
        else {
            throw new SpException(errors);
        }
    }

    /**
     * The entity ID uniqueness check made by addSpMetadata is not repeated here, and any entry
     * already under newAlias is replaced.
     */
    public void modifySpMetadata(String oldAlias,String newAlias, Object newConfigObject) throws CloneNotSupportedException {
        SpConfiguration newConfig = (SpConfiguration) newConfigObject;
        if(StringUtils.isEmpty(oldAlias) || StringUtils.isEmpty(newAlias)) {
            throw new SpMetadataException(RB.getString(this, "AliasEmptySP"));
        }
        List<String> errors = validateSpSettings(newConfig);
        if (errors.isEmpty()) {
            if(spConfig.containsKey(oldAlias)) {
                spConfig.get(oldAlias).clone();
                spConfig.remove(oldAlias);
                spConfig.put(newAlias, newConfig);
                samlSettings.put(SP_LIST, spConfig);
                this.store();
            }
            else {
                throw new SpNotFoundException(oldAlias);
            }
        }
        else {
            throw new SpException(errors);
        }
    }

    /**
     * For generated providers the signing keystore file is deleted first; the entry is removed and
     * stored even if that deletion fails.
     */
    public void deleteSpMetadata(String alias)
    {
        if(spConfig.containsKey(alias)) {
            SpConfiguration config = spConfig.get(alias);
            if(config.isGenerated()) {
                File file = new File(config.getSignKeystorePath());
                try {
                    Files.deleteIfExists(file.toPath());
                } catch (IOException e) {
                    // failure to delete the keystore is ignored
                }
            }
            spConfig.remove(alias);
            samlSettings.put(SP_LIST, spConfig);
            this.store();
        }
        else {
            throw new SpNotFoundException(alias);
        }
    }

    public void start() throws ServiceException {
        super.start();
    }

    /**
     * A null result from deserialize starts empty settings with both lists registered. Otherwise
     * each list is rebuilt entry by entry: plain maps are converted to the configuration class
     * with Jackson, configuration objects are kept, and entries of any other type are dropped.
     * Identity providers go into a case-insensitive TreeMap, so their alias lookups ignore case
     * after a load. An absent list is registered using the current map. Any failure is wrapped in
     * ServiceException.
     */
    public void load()
            throws ServiceException
    {
        try {
            samlSettings = (ConfigMap) deserialize(samlServiceFile);
            if (samlSettings == null) {
                samlSettings = new ConfigMap(this, "saml");
                idpConfig = new ConfigMap();
                spConfig = new ConfigMap();
                samlSettings.put(IDP_LIST, idpConfig);
                samlSettings.put(SP_LIST, spConfig);
            }
            else {
                Object idplist = samlSettings.get(IDP_LIST);
                ObjectMapper mapper = new ObjectMapper();
                if (idplist != null) {
                    Map<String,IdpConfiguration> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    ((Map) idplist).forEach((BiConsumer<Object, Object>) (idpName, idp) -> {
                        if (idp instanceof Map) {
                            map.put((String) idpName, mapper.convertValue((Map) idp, IdpConfiguration.class));
                        } else if (idp instanceof IdpConfiguration) {
                            map.put((String) idpName, (IdpConfiguration) idp);
                        }
                    });
                    this.idpConfig = map;
                }
                else {
                    samlSettings.put(IDP_LIST, idpConfig);
                }
                Object splist = samlSettings.get(SP_LIST);
                if (splist != null) {
                    Map<String, SpConfiguration> map = new ConfigMap();
                    ((Map) splist).forEach((BiConsumer<Object, Object>) (spName, sp) -> {
                        if (sp instanceof Map) {
                            map.put((String) spName, mapper.convertValue(sp, SpConfiguration.class));
                        } else if (sp instanceof SpConfiguration) {
                            map.put((String) spName, (SpConfiguration) sp);
                        }
                    });
                    this.spConfig = map;
                }
                else {
                    samlSettings.put(SP_LIST, spConfig);
                }
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public void store() {
        serialize(samlSettings,samlServiceFile);
    }

    /**
     * Built once and cached in the inherited rb field; the keys, types and formatters are listed
     * in matching comma-separated order.
     */
    public Map getResourceBundle() {
		if (rb == null) {
			rb = new HashMap();
            rb.put("saml.keys", IDP_LIST + ","+SP_LIST);
            rb.put("saml.types", "java.util.Map, java.util.Map");
            rb.put("saml.formats", "coldfusion.server.MapFormatter, coldfusion.server.MapFormatter");
            rb.put("saml.value", "");
		}
		return rb;
    }

    /**
     * Scans every service provider and calls equals on each stored ID, so an incoming null ID
     * never matches.
     */
    private boolean entityIdExists(String entityId) {
        boolean exists = false;
        for (SpConfiguration config: spConfig.values()) {
            if (config.getEntityId().equals(entityId)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Returns codes, not messages: entity_id or acs_url for a null field. A present but malformed
     * ACS URL is not listed; it throws CFSetupException at once, as example.com with no protocol
     * does.
     */
    public static List<String> validateSpSettings(SpConfiguration config) {
        List<String> errors = new ArrayList<String>();
        if (config.getEntityId() == null) {
            errors.add("entity_id");
        }
        if (config.getAcsUrl() == null) {
            errors.add("acs_url");
        }
        else
        {
            try
            {
                new URL(config.getAcsUrl());
            }
            catch (MalformedURLException e)
            {
                throw new CFSetupException(Messages.getString("SAML.AcsUrlMalformed", config.getAcsUrl()));
            }
        }
        if (errors.size() > 0) {
            return errors;
        }
        return errors;
    }

    /**
     * Entity ID and SSO URL are required only when no metadata URL, file path or raw metadata is
     * given; if any of these is set, the list is empty.
     */
    private List<String> validateIdpSettings(IdpConfiguration config)
    {
        List<String> errors = null;
        errors = new ArrayList<String>();
        if (org.apache.commons.lang3.StringUtils.isEmpty(config.getMetadataUrl()) && org.apache.commons.lang3.StringUtils.isEmpty(config.getMetadataFilePath()) && org.apache.commons.lang3.StringUtils.isEmpty(config.getMetadataRaw()))
        {
            if (org.apache.commons.lang3.StringUtils.isEmpty(config.getEntityId()))
            {
                String errorMsg = "idp_entityId_not_found";
                errors.add(errorMsg);
            }
            if (org.apache.commons.lang3.StringUtils.isEmpty(config.getSsoUrl()))
            {
                String errorMsg = "idp_sso_url_invalid";
                errors.add(errorMsg);
            }
        }
        return errors;
    }
    public static class IdpMetadataException extends ApplicationException {
        public String exceptionMessage = "";
        public IdpMetadataException(String m) {
            super(m);
            this.exceptionMessage = m;
        }
    }
    /**
     * Non-static, like several exceptions below, so it is created only from an instance of this
     * service; it carries just the alias.
     */
    public class IdpNotFoundException extends ApplicationException {
        public String alias;
        public IdpNotFoundException(String alias) {
            this.alias = alias;
        }
    }
    public class SpNameAlreadyExistsException extends ApplicationException {
        public String name = "";
        public SpNameAlreadyExistsException(String name) {
            this.name = name;
        }
    }
    public class SpNotFoundException extends ApplicationException {
        public String alias;
        public SpNotFoundException(String alias) {
            this.alias = alias;
        }
    }
    /**
     * Unlike IdpMetadataException, the text is kept only in exceptionMessage and is not passed to
     * the superclass constructor.
     */
    public static class IdMetadataException extends ApplicationException {
        public String exceptionMessage = "";
        public IdMetadataException(String m) {
            this.exceptionMessage = m;
        }
    }
    public static class SpMetadataException extends ApplicationException {
        public SpMetadataException(String m)
        {
            super(m);
        }
    }
    /**
     * Turns validateSpSettings codes into field labels joined by commas and skips unknown codes,
     * so [entity_id, acs_url] gives the message argument Entity Id,Assertion Consumer Service URL.
     */
    public static class SpException extends ApplicationException {
        public SpException(List<String> errors)
        {
            super(Messages.getString("SAML.serviceProviderMissingField",getMissingFields(errors)));
        }
        private static String getMissingFields(List<String> errors) {
            List<String> fields = new ArrayList<String>();
            for(String error : errors) {
                switch(error) {
                    case "entity_id":
                        fields.add("Entity Id");
                        break;
                    case "acs_url":
                        fields.add("Assertion Consumer Service URL");
                        break;
                }
            }
            String fieldsMissing = String.join(",",fields);
            return fieldsMissing;
        }
    }
    /**
     * Uses the same code-to-label mapping as SpException, but keeps the joined labels in
     * fieldsMissing rather than in the message.
     */
    public class GenerateMetadataException extends ApplicationException {
        public String fieldsMissing = "";
        public GenerateMetadataException(List<String> errors) {
            List<String> fields = new ArrayList<String>();
            for(String error : errors) {
                switch(error) {
                    case "entity_id":
                        fields.add("Entity Id");
                        break;
                    case "acs_url":
                        fields.add("Assertion Consumer Service URL");
                        break;
                }
            }
            fieldsMissing = String.join(",",fields);
        }
    }
    public class IdpNameAlreadyExistsException extends ApplicationException {
        public String alias = "";
        public IdpNameAlreadyExistsException(String alias) {
            this.alias = alias;
        }
    }
    /**
     * Maps validateIdpSettings codes, plus a certificate code, to labels joined by commas in
     * fieldsMissing, so [idp_entityId_not_found] gives Entity Id; unknown codes are skipped.
     */
    public static class IdpException extends ApplicationException {
        public String fieldsMissing = "";
        public IdpException(List<String> errors) {
            List<String> fields = new ArrayList<String>();
            for(String error : errors) {
                switch(error) {
                    case "idp_entityId_not_found":
                        fields.add("Entity Id");
                        break;
                    case "idp_sso_url_invalid":
                        fields.add("Single Sign On URL");
                        break;
                    case "idp_cert_or_fingerprint_not_found_and_required":
                        fields.add("IDP Encryption Certificate");
                        break;
                }
            }
            fieldsMissing = String.join(",",fields);
        }
    }
}
