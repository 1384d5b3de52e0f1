/*
 * Manages GraphQL client service definitions kept in an XML build file under
 * /project/build/plugins/plugin/executions/execution/configuration/services. Reading parses the
 * whole file, turns the services element into nested maps and flattens each service into a map of
 * name, root package, URL, headers and schema path. Adding builds new elements in the parsed
 * document and writes the whole document back; deleting cuts the service's text out of the
 * serialized document; updating is a delete followed by an add. Each of these writes ends by
 * reading the file again, so the maps follow what was written. As an Observer of PasswordUtils, it
 * re-encrypts stored header values when the seed changes.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.cloud.consumer.metadata.GraphQLServiceConfigMetadata;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Array;
import coldfusion.server.ServiceException;
import coldfusion.util.RB;
import coldfusion.xml.XmlFunctions;
import coldfusion.xml.XmlNodeArray;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlNodeMap;
import coldfusion.xml.XmlProcessor;

import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.bean.ServiceConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections4.SetUtils;
import org.apache.xerces.dom.DeferredTextImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GraphQLServiceConfigService extends ServiceBase implements Observer {
	
	/**
	 * Parsed document of the whole file. It is null when the file was missing or failed to parse,
	 * and add and delete then refuse to run.
	 */
	XmlNodeList serviceConfig;
	private File file;
	private Map serviceConfigMap = new LinkedHashMap();
	ValidatorFiller filler = ValidatorFiller.INSTANCE;
	public static final String OLDSEEDVAL = "SEED_PLACEHOLDER";
	private static final Set<String> fieldsToBeEncrypted = SetUtils.unmodifiableSet(new HashSet<>(Arrays.asList("headers")));
	private String seed;
	private XmlNodeList services;
	
	/**
	 * Elements whose children become a list of maps instead of a map keyed by child name, so
	 * repeated children are all kept.
	 */
	Set<String> listNodes = new HashSet<String>(Arrays.asList("plugins","dependencies"));
	
		private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
		private final Lock readLock = readWriteLock.readLock();
		private final Lock writeLock = readWriteLock.writeLock();
	
	
	/**
	 * With a null or missing file nothing is read and the document stays null. A parse or shape
	 * error prints the trace and leaves the empty state instead of failing construction.
	 */
	public GraphQLServiceConfigService(File serviceSettingsFile) {
		if(serviceSettingsFile != null && serviceSettingsFile.exists()) {
			this.file = serviceSettingsFile;
			try {
				readServiceConfigFile();
			} catch (IOException e) {
				e.printStackTrace();
				resetToEmptyState();
			} catch (Exception e) {
				e.printStackTrace();
				resetToEmptyState();
			}
		}
	}
	
	private void resetToEmptyState() {
		serviceConfig = null;
		services = null;
		serviceConfigMap.clear();
	}
	
	private void readServiceConfigFile() throws IOException {
		StringBuilder sb = new StringBuilder();
		Files.readAllLines(Paths.get(file.getAbsolutePath())).forEach(line -> {
			sb.append(line);
			sb.append("\n");
		});
			
		serviceConfig = XmlProcessor.parse(sb.toString(), true);
		// Takes the first match of the path; the services node itself becomes the top key of the
		// nested map.
		services = (XmlNodeList) ((Array) XmlProcessor.search(serviceConfig, "/project/build/plugins/plugin/executions/execution/configuration/services", null)).get(0);
		serviceConfigMap.clear();
		convertToMap(services.getFirstNode(), serviceConfigMap);
		flattenServiceMap();
	}
	
	/**
	 * Recursively puts a DOM node's content into map under the node's name. For example,
	 * <services><a><schemaPath>p</schemaPath></a></services> gives {services={a={schemaPath=p}}},
	 * and whitespace-only text between elements is dropped.
	 */
	private void convertToMap(Node node, Map map) {
		
		// Childless nodes with text are text-like nodes, stored under their DOM node name. Empty
		// elements and blank text are skipped, so an empty element leaves no key at all.
		if(!node.hasChildNodes() && node.getTextContent().trim().length() > 0) {
            map.put(node.getNodeName(), node.getTextContent());
        }else if(!node.hasChildNodes() && node.getTextContent().trim().length() == 0) {
    		return;
        }
		else {
			NodeList children = node.getChildNodes();
            int numberOfChildren = children.getLength();
            if(listNodes.contains(node.getNodeName())) {
            	ArrayList list = new ArrayList();
                for(int i=0;i<numberOfChildren;i++) {
                    Node child = children.item(i);
                    Map childMap = new LinkedHashMap();
                    convertToMap(child, childMap);
                    if(!childMap.isEmpty()) {
                        list.add(childMap);
                    }
                }
                map.put(node.getNodeName(), list);
            }else {
            	// An element whose only child is a text node maps straight to that text. Otherwise
            	// its children go into a nested map, where a later child with the same name
            	// replaces an earlier one.
            	if(numberOfChildren == 1 && node.getFirstChild() instanceof DeferredTextImpl) {
            		map.put(node.getNodeName(), node.getFirstChild().getTextContent());
            	}else {
                	Map childrenMap = new LinkedHashMap();
                	for(int i=0;i<numberOfChildren;i++) {
                    	Node child = children.item(i);
                    	convertToMap(child, childrenMap);
                	}
                	map.put(node.getNodeName(), childrenMap);
            	}
            }
        }
	}
	
	
	/**
	 * Requires a loaded document. An existing name turns the call into updateServiceConfig, which
	 * deletes the old entry and comes back here with the name now absent. Otherwise it appends the
	 * new service element, writes the file and reads it again.
	 */
	public void addServiceConfig(Map inputMap) throws ServiceException {
		
		if(this.serviceConfig == null || this.services == null) {
			throw new ServiceException(RB.getString(GraphQLServiceConfigService.class, "GraphQLServiceConfigService.ConfigLoadFailedAdd"));
		}
		FileWriter fileWriter = null;
		
				try {
					ServiceConfig serviceConfig = new ServiceConfig();
					// Fills and checks a ServiceConfig from the input according to the consumer
					// metadata. This local variable hides the field, so the document is reached
					// through this further down.
					filler.fillObject(serviceConfig, inputMap, GraphQLServiceConfigMetadata.getInstance().getConsumerMap());
					String serviceName = serviceConfig.getServiceName();
					
					if(serviceConfigMap.containsKey(serviceName)) {
						updateServiceConfig(serviceName, inputMap);
						return;
					}
					
					XmlNodeArray servicesChilrenArray = addChildToNode(services,serviceName);
					// addChildToNode appends at the end, so the last entry of the returned
					// children is the element just created; each nested element below is reached
					// the same way.
					XmlNodeList newService = (XmlNodeList) servicesChilrenArray.get(servicesChilrenArray.size() -1);
					
					//Add compilation unit
					XmlNodeArray newServiceChildrenArray = addChildToNode(newService,"compilationUnit");
					XmlNodeList compilationUnit = (XmlNodeList) newServiceChildrenArray.get(newServiceChildrenArray.size() -1);
					
					//Add compilation unit name
					XmlNodeArray compilationUnitChildrenArray = addChildToNode(compilationUnit,"name",serviceName);
					
					//Add compiler params
					compilationUnitChildrenArray = addChildToNode(compilationUnit,"compilerParams");
					XmlNodeList compilerParams = (XmlNodeList) compilationUnitChildrenArray.get(compilationUnitChildrenArray.size() -1);
					
					//Add rootpackage name
					XmlNodeArray compilerParamsChildrenArray = addChildToNode(compilerParams, "rootPackageName", serviceConfig.getRootPackageName());
					
					//Add custom scalar params
					if(serviceConfig.getCustomTypes() != null) {
						compilerParamsChildrenArray = addChildToNode(compilerParams, "customTypeMapping");
						XmlNodeList customTypeMapping = (XmlNodeList) compilerParamsChildrenArray.get(compilerParamsChildrenArray.size() -1);
						serviceConfig.getCustomTypes().forEach(type -> {addChildToNode(customTypeMapping, type, "coldfusion.graphql.client.CustomScalar");});
					}
					
					//Add service URL params
					if(serviceConfig.getServiceUrl() != null) {
						newServiceChildrenArray = addChildToNode(newService,"introspection");
						XmlNodeList introspection = (XmlNodeList) newServiceChildrenArray.get(newServiceChildrenArray.size() -1);
						addChildToNode(introspection, "enabled", "true");
						addChildToNode(introspection, "endpointUrl", serviceConfig.getServiceUrl());
						XmlNodeArray introspectionchildrenArray = addChildToNode(introspection, "headers");
						XmlNodeList headers = (XmlNodeList) introspectionchildrenArray.get(introspectionchildrenArray.size() -1);
						if(Objects.nonNull(serviceConfig.getHeaders())) {
							// Header values are encrypted with the current seed before writing,
							// and the ServiceConfig's own map is changed in place. Without
							// headers, an empty headers element is written.
							Map<String, String> encryptedHeaders = encryptOnlyValues(serviceConfig.getHeaders());
							encryptedHeaders.forEach((k,v) -> {addChildToNode(headers, k, v);});
						}
						addChildToNode(introspection, "connectTimeoutSeconds", "10");
						addChildToNode(introspection, "readTimeoutSeconds", "10");
						addChildToNode(introspection, "writeTimeoutSeconds", "10");
						addChildToNode(introspection, "useSelfSignedCertificat", "false");
						addChildToNode(introspection, "useGzip", "false");
					}
									
					//Add schemapath params
					if(serviceConfig.getSchemaPath() != null) {
						// Stored with the ${cfusion.home}/ prefix, which flattenServiceMap strips
						// again on reading.
						newServiceChildrenArray = addChildToNode(newService,"schemaPath", "${cfusion.home}/" + serviceConfig.getSchemaPath());
					}
					
					fileWriter = writeServiceConfigFile(this.serviceConfig.toString());
					readServiceConfigFile();
				} catch(Exception e) {
					throw new ServiceException(e);
				} finally {
					closeFileWriter(fileWriter);
				}
	}
	
	
	/**
	 * The lock covers only opening, writing and flushing. The writer is returned still open, and
	 * the caller closes it in its finally block.
	 */
	private FileWriter writeServiceConfigFile(String content) throws IOException {
		FileWriter fileWriter;
		try {
			writeLock.lock();
			fileWriter = new FileWriter(file);
			fileWriter.write(content);
			fileWriter.flush();
		} finally {
			writeLock.unlock();
		}
		return fileWriter;
	}
	
	
	
	private void closeFileWriter(FileWriter fileWriter) {
		if (fileWriter != null) {
			try {
				fileWriter.close();
			} catch (Exception e) {
				//do nothing
			}
		}
	}
	

	private XmlNodeArray addChildToNode(XmlNodeList node,String childName) {
		return addChildToNode(node,childName,"");
	}
	
	
	/**
	 * Creates an element owned by the parsed document, sets its text (empty for the two-argument
	 * form) and adds it to the node's XmlChildren. The later write of the whole document relies on
	 * this adding it to the tree. Returns all children of node, not only the new one.
	 */
	private XmlNodeArray addChildToNode(XmlNodeList node,String childName, String text) {
		XmlNodeArray childrenArray = (XmlNodeArray) new XmlNodeMap(node).get("XmlChildren");
		XmlNodeList childNode = XmlFunctions.XmlElementNew(serviceConfig, childName);
		childNode.getFirstNode().setTextContent(text);
		childrenArray.add(childNode);
		return childrenArray;
	}
	
	
	/**
	 * Each step reads the file again when done, so the add sees the state the delete left. Any
	 * failure, including an unknown old name, writes the saved bytes back and rethrows wrapped.
	 */
	public void updateServiceConfig(String oldServiceName, Map updatedConfigStruct) throws ServiceException {
		byte[] previousConfig = null;
		try {
			// The file as it is on disk, so a failed delete or add puts back exactly what was there.
			previousConfig = file != null ? Files.readAllBytes(file.toPath()) : null;
			deleteServiceConfig(oldServiceName);
			addServiceConfig(updatedConfigStruct);
		} catch(Exception e) {
			if(previousConfig != null) {
				restoreServiceConfigFile(previousConfig);
			}
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Reading again after the write makes the in-memory document and maps match the restored file;
	 * errors are only printed.
	 */
	private void restoreServiceConfigFile(byte[] content) {
		try {
			writeLock.lock();
			try {
				Files.write(file.toPath(), content);
			} finally {
				writeLock.unlock();
			}
			readServiceConfigFile();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteServiceConfig(String name) throws ServiceException { 
		
			if(serviceConfig == null) {
				throw new ServiceException(RB.getString(GraphQLServiceConfigService.class, "GraphQLServiceConfigService.ConfigLoadFailed"));
			}
			
			if(!serviceConfigMap.containsKey(name)) {
				throw new ValidationException(RB.getString(GraphQLServiceConfigService.class, "GraphQLServiceConfigService.ServiceNameAbsentException"));
			}
			
			FileWriter fileWriter = null;
			try {
				String configString = serviceConfig.toString();
				// Cuts from the first <name> to the end of the first </name>. The end offset skips
				// the closing tag, which is name.length()+3 characters long; for name svc, </svc>
				// is 6. Only the first match of each tag is used.
				int serviceStartIndex = configString.indexOf("<" + name + ">");
				int serviceEndIndex = serviceConfig.toString().indexOf("</" + name + ">");
				String resultServiceConfig = configString.substring(0, serviceStartIndex) + configString.substring(serviceEndIndex+3+name.length(), configString.length());
				fileWriter = writeServiceConfigFile(resultServiceConfig);
				readServiceConfigFile();
			} catch(Exception e) {
				throw new ServiceException(e);
			} finally {
				closeFileWriter(fileWriter);
			}
	}
	
	
	private void flattenServiceMap() {
		// When the services element has no child services, the parsed value is a plain string, or is
		// absent when the element is empty, and the map is left empty.
		if(!(serviceConfigMap.get("services") instanceof Map)) {
			serviceConfigMap.clear();
			return;
		}
		// For example, a service with compilationUnit/compilerParams/rootPackageName p and
		// schemaPath ${cfusion.home}/s.graphql gives {service_name=…, root_package_name=p,
		// schema_path=s.graphql}. A service lacking compilationUnit or compilerParams throws
		// NullPointerException here, so reading fails.
		serviceConfigMap = (Map) serviceConfigMap.get("services");
		Set<String> serviceNames = serviceConfigMap.keySet();
		Map flattenedServiceMap = new LinkedHashMap();
		
		serviceNames.forEach(serviceName -> {
			LinkedHashMap flattenedServiceBody = new LinkedHashMap();
			Map serviceBody = (Map) serviceConfigMap.get(serviceName);
			Map compilationUnit = (Map) serviceBody.get("compilationUnit");
			Map compilerParams = (Map) compilationUnit.get("compilerParams");
			Map introspection = (Map) serviceBody.get("introspection");
			flattenedServiceBody.put("service_name", serviceName);
			flattenedServiceBody.put("root_package_name", (String)compilerParams.get("rootPackageName"));
			if(Objects.nonNull(introspection)) {
				flattenedServiceBody.put("service_url", (String)introspection.getOrDefault("endpointUrl", null));
				// headers is absent when the element was empty; otherwise it holds the values
				// still encrypted.
				flattenedServiceBody.put("headers", introspection.getOrDefault("headers",null));
			}
			if(Objects.nonNull(serviceBody.get("schemaPath")))
			flattenedServiceBody.put("schema_path", ((String)serviceBody.get("schemaPath")).substring("${cfusion.home}/".length()));
			flattenedServiceMap.put(serviceName, flattenedServiceBody);
		});
		serviceConfigMap = flattenedServiceMap;
	}

	
	/**
	 * Replaces each value in the given map with its encrypted form and returns that same map;
	 * values must be Strings.
	 */
	private Map encryptOnlyValues(Map src) {
		src.forEach((k,v) ->{
			src.put(k, PasswordUtils.encryptPassword((String) v, PasswordUtils.getInstance().getSeedValue()));
		});
		return src;
	}
	
	/**
	 * Replaces headers in struct with a new map decrypted with the given seed, so struct must
	 * accept put.
	 */
	public void decryptField(Map struct, String seed) {
		fieldsToBeEncrypted.forEach(fieldName -> {
			if(struct.containsKey(fieldName)) {
				struct.put(fieldName, decryptOnlyValues((Map)struct.get(fieldName), seed));
			}
		});	
	}

	private Map decryptOnlyValues(Map src, String seed) {
			Map headersStruct = new HashMap(); 
			src.forEach((k,v) ->{
				headersStruct.put(k, PasswordUtils.decryptPassword((String)v, seed));
			});
			return headersStruct;
	}
	
	
	/**
	 * Shallow copy: the per-service maps inside are the same objects this service holds.
	 */
	public Map getMap() {
		Map map = new HashMap();
		map.putAll(serviceConfigMap);
		return Collections.unmodifiableMap(map);
	}


	public void addService(String service, Map<String, Object> settings) throws ServiceException {
		addServiceConfig(settings);
	}


	@Override
	public void update(Observable o, Object arg) {
		String oldSeed = seed;
        if(o instanceof PasswordUtils && (arg != null && arg instanceof String)) {
            String seedVal = (String)arg;
            if(seedVal != null && seedVal.length() >0) {
                this.seed = seedVal;
                if(oldSeed == null) {
                    return;
                }
                synchronized (seedVal) {
					reEncryptPasswords(oldSeed);
				}
            }    
        }		
	}
	
	private void reEncryptPasswords(String oldSeed) {
		// Headers are decrypted with the old seed and each service that has them is written back
		// through updateServiceConfig, which encrypts them again with the seed PasswordUtils
		// currently reports. The file is read again on each write, so a copy of the map is walked.
		// Errors while writing are ignored, so that service keeps the old encryption.
		new LinkedHashMap<Object, Object>(serviceConfigMap).forEach((serviceName,serviceBody) -> {
			if(((Map)serviceBody).get("headers") instanceof Map) {
				decryptField((Map)serviceBody, oldSeed);
				try {
					updateServiceConfig((String)serviceName, (Map)serviceBody);
				} catch (Exception e) {
				}
			}
		});
	}
}
