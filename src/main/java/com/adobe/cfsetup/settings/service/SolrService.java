/*
 * Loads a Solr configuration file into a ConfigMap when the service is built, and lets callers
 * read it, edit it and write it back to the same file. The settings field is the shared state:
 * load replaces it, removeLanguage and storeModifiedMap change it, and store serializes it.
 * storeModifiedMap reports a failed write through the message handler and the log instead of
 * throwing. checkSolrHomePath separately checks the directory layout of a local Solr home.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceRuntimeException;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 *  purpose: Service class for Solr configuration file.
 *
 */
public class SolrService extends ServiceBase implements Observer {

	private ConfigMap settings = null;
	private Vector<Map> languages = null;
	private String seed;
	private File file;
	private static final Logger logger = LoggerFactory.getLogger(SolrService.class);

	/**
	 * This is the constructor for SolrService class
	 *
	 */
	public SolrService(File solrConfigXmlFile) {
		this.file = solrConfigXmlFile;
		try {
			// Every other method dereferences settings, so loading must happen here; a failure
			// surfaces as a CFSetupException.
			this.load();
		} catch (ServiceException e) {
			throw new CFSetupException("Error while loading SolrSetting, ", e);
		}
	}

	public Map getMap() {
		// The view wraps the map object current at call time; edits through put or clear show
		// through it, but a later load assigns a new map the view does not follow.
		return Collections.unmodifiableMap(this.settings);
	}

	/**
	 * This method loads the settings from the solr config file
	 *
	 * @throws coldfusion.server.ServiceException
	 */
	@Override
	public void load() throws ServiceException {
		try {
			this.settings = (ConfigMap) this.deserialize(this.file);
			this.settings.init(this, "configuration");

		} catch (Exception ex) {
			throw new ServiceException(ex);
		}
	}

	// No-op: changes are not observed.
	@Override
	public void update(Observable o, Object arg) {

	}

	public void removeLanguage(String languageName) {
		// Works on a copy, so the stored languages collection is only replaced when the copy is
		// put back below; each entry is a map keyed by "name", and languageName must not be null.
		this.languages = new Vector<Map>((Collection<Map>) this.settings.get("languages"));
		Map toBeRemoved = null;
		for (int i = 0; i < this.languages.size(); i++) {
			if (languageName.equals((String) this.languages.get(i).get("name"))) {
				toBeRemoved = this.languages.get(i);
				break;
			}
		}
		// Only the first match is removed; with no match toBeRemoved is null, so only a null
		// element, if present, is removed.
		this.languages.remove(toBeRemoved);
		this.settings.put("languages", languages);
	}

	/**
	 * This method saves the settings to the solr config file
	 *
	 * @throws coldfusion.server.ServiceException
	 */
	@Override
	public void store() throws ServiceException {
		this.serialize(this.settings, this.file);

	}

	public boolean storeModifiedMap(Map solrConfigData) {
		// Clearing first drops keys absent from solrConfigData; the in-memory change stays even if
		// the write fails.
		this.settings.clear();
		this.settings.putAll(solrConfigData);
		try {
			this.store();
			return true;
		} catch (ServiceException e) {
			MessageHandler.getInstance().showError(Messages.getString("errorFileWrite", Category.SOLR.getFileName()));
			this.logger.error(Messages.getString("errorFileWrite", Category.SOLR.getFileName()), e);
			return false;
		}
	}

	/**
	 * For a local solr host, validate that the solr home contains template/conf with schema.xml and solrconfig.xml.
	 *
	 */
	public void checkSolrHomePath(String solrhost, String solrHome) {
		// Only these two literal host names are checked; any other host returns with no
		// validation.
		if ("localhost".equals(solrhost) || "127.0.0.1".equals(solrhost)) {
			int correctfiles = 0;
			File file = new File(solrHome);
			if (file.exists() && file.isDirectory()) {

				File configpath = new File(file + "/template/conf");

				if (configpath.exists() && configpath.isDirectory()) {
					String[] files = configpath.list();
					for (String innerfile : files) {
						if (innerfile.equalsIgnoreCase("schema.xml") || (innerfile.equalsIgnoreCase("solrconfig.xml"))) {
							correctfiles++;
						}
					}
				}
			}
			// Both schema.xml and solrconfig.xml give exactly 2; a missing home or conf directory
			// leaves 0 and fails.
			if (correctfiles != 2) {
				MessageHandler.getInstance().showError(Messages.getString("invalidJettyPath",
						ProposedSetting.getInstance().getUserDefinedValue(Category.SOLR, "solrhome")));
				throw new ServiceRuntimeException(Messages.getString("missingFile",
						ProposedSetting.getInstance().getUserDefinedValue(Category.SOLR, "solrhome")));
			}
		}
	}
}
