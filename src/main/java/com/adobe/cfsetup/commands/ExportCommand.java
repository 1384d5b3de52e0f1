/*
 * Exports selected setting categories of an instance to a JSON file from the command line. picocli
 * fills the positional arguments and the passphrase option, and call hands the command to a shared
 * pipeline. parseCommand, validateCommand and runCommand share state through the categories,
 * jsonFile and exportAll fields, so parseCommand has to run before the other two. runCommand
 * collects each category's setting map and reshapes RUNTIME. It adds an encrypted seed block when
 * an exported category has encrypted fields, and exportToJson then writes the whole map with Gson.
 * reset clears the per-run fields so the same instance can run again.
 */
package com.adobe.cfsetup.commands;

import coldfusion.server.ServiceException;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.CommandExecutionPipeline;
import com.adobe.cfsetup.base.EntryPoint;
import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.base.GenericSetting;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.SettingInstanceProvider;
import com.adobe.cfsetup.base.SettingsDictionary;
import com.adobe.cfsetup.bean.CommandInfo;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.settings.simple.MapObject;
import com.adobe.cfsetup.validation.SettingValidation;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "export", descriptionHeading = "%nDescription: ",
                     synopsisHeading = "Usage Pattern:%n")
public class ExportCommand extends AbstractCommand
{
  private static final Logger logger = LoggerFactory.getLogger(ExportCommand.class);

  /**
   * Positional arguments: a comma-separated category list first, then the JSON path and optionally
   * the instance path; arity limits the count to two or three.
   */
  @CommandLine.Parameters(paramLabel = "", arity = "2..3",hidden = true)
  List<String> export;

  /**
   * Optional; when absent, runCommand calls Util.getPassphrase, but only if a seed block has to be
   * encrypted.
   */
  @CommandLine.Option(names = {"-p", "-P"}, description = "provides passphrase to encrypt sensitive information")
  String passphrase;

  /**
   * Filled by parseCommand and replaced in runCommand when exportAll is set.
   */
  private Set<Category> categories;
  private String jsonFile;
  private boolean exportAll = false;


  /**
   * Categories that are rejected when named explicitly and also removed from the set that "all"
   * expands to.
   */
  public static Set<Category> exportBlackList = new HashSet<>(Arrays.asList(Category.JVM, Category.SERVER));

  @Override
  public Integer call()
  {
    return CommandExecutionPipeline.PIPELINE.submitToPipeline(this);
  }


  @Override
  public CommandInfo parseCommand()
  {
    // Example: arguments ["runtime,all", "out.json", "/opt/inst"] give categoriesList [runtime,
    // all], jsonFile "out.json" and instancePath "/opt/inst".
    String settings = export.get(0);
    List<String> categoriesList = Arrays.asList(settings.split(","));

    // Load Instance and JsonFile
    String instancePath = export.get(export.size() - 1);
    String jsonFile;
    // A last argument ending in .json means no instance path was given, so the JSON path is the
    // last argument and the execution path comes from getExecutionPathForLambda.
    if (instancePath.endsWith(".json"))
    {
      jsonFile = instancePath;
      instancePath = null;
    }
    else
    {
      jsonFile = export.get(export.size() - 2);
    }

    if(instancePath==null){
      instancePath = getExecutionPathForLambda(export);
    }

    categories = new HashSet<>();
    // "all" in any case only sets exportAll; a blacklisted name gets an error message and is
    // dropped, so a list of only blacklisted names leaves categories empty and validateCommand
    // then fails.
    categoriesList.forEach(category -> {
      if ("all".equalsIgnoreCase(category))
      {
        exportAll = true;
      }
      else if (!exportBlackList.contains(Category.of(category)))
      {
        categories.add(Category.of(category));
      }
      else
      {
        MessageHandler.getInstance().showError(Messages.getString("exportAndImportNotAllowedFor", category));
      }
    });

    this.jsonFile = jsonFile;
    // Only the execution path goes back through CommandInfo; the JSON path stays in the jsonFile
    // field for validateCommand and runCommand.
    return CommandInfo.builder().executionPath(instancePath).build();
  }


  @Override
  public boolean validateCommand()
  {
    // checkJsonExt accepts a null or empty path and shows its own message on rejection.
    boolean isValid = checkJsonExt(jsonFile);
    if (!isValid)
    {
      return false;
    }

    // The execution file must pass Util.validateExecutionPath and must not itself end in .json.
    isValid = Util.validateExecutionPath(getExecutionFile()) && !(getExecutionFile().getName().endsWith(".json"));
    if (!isValid)
    {
      MessageHandler.getInstance().showError(Messages.getString("invalidInstance"));
    }

    // Returns false without a message of its own when neither "all" nor any allowed category was
    // given.
    if (!exportAll && CollectionUtils.isEmpty(categories))
    {
      return false;
    }

    // The passphrase is checked only when the instance path passed, so at most one of the two
    // errors is shown.
    if (isValid && Objects.nonNull(passphrase))
    {
      isValid = Util.isValidPassprase(passphrase);
      if (!isValid)
      {
        MessageHandler.getInstance().showError(Messages.getString("invalidPassphrase"));
      }
    }
    return isValid;
  }

  @Override
  public ExitStatus runCommand()
  {
    commandName = CommandName.EXPORT;

    Map jsonMap = new HashMap<>();
    boolean isEncryptionRequired = false;

    if (exportAll)
    {
      // With exportAll the parsed set is replaced by every category the instance supports, or
      // every Category value in lambda mode, minus the blacklist; categories listed next to "all"
      // make no difference.
      this.categories = new HashSet<>(SettingsDictionary.listSupportedCategories(getExecutionFile()
        .getAbsolutePath()));
      if (isLambda)
      {
        categories = new HashSet<>(Arrays.asList(Category.getValues()));
      }
      this.categories.removeAll(exportBlackList);
    }

    for (Category category : this.categories)
    {
      //No export in case category is disabled.
      if (Util.isCategoryDisabled(getExecutionFile().getAbsolutePath(), category.name()))
      {
        continue;
      }

      GenericSetting genericSetting = SettingInstanceProvider.getInstance()
        .getCategoryInstance(getExecutionFile(),
                             category,
                             isUseCachedSetting());

      Map settingMap = genericSetting.getMap();
      // A null or empty map is skipped, so that category gets no JSON entry and cannot trigger
      // seed encryption.
      if (MapUtils.isEmpty(settingMap))
      {
        continue;
      }

      // Only RUNTIME is reshaped: a multilevel setting goes through processNestedMapForJson with
      // the name "runtime", which shows its own success line, while a flat one has every value
      // turned into a string.
      if (EnumSet.of(Category.RUNTIME).contains(category))
      {
        if (genericSetting instanceof MultilevelSetting)
        {
          settingMap = processNestedMapForJson(category.name().toLowerCase(), settingMap);
        }
        else
        {
          settingMap = processMapForJson(settingMap);
          MessageHandler.getInstance().showInfo(Messages.getString("exportingCategory", category.name()));
        }
      }
      else
      {
        if (EnumSet.of(Category.CLIENTVARIABLE).contains(category))
        {
          // Scans the client variable stores for one whose "type" is "JDBC" in any case; a match
          // only adds a warning, and the map is exported unchanged.
          boolean result = settingMap.entrySet().stream().filter(entry -> ((Map.Entry)entry).getValue() instanceof Map).
          map(entry -> ((Map.Entry)entry).getValue()).
          filter((clientStoreMap) -> ((Map) clientStoreMap).containsKey("type") && ((String)((Map) clientStoreMap).get("type")).equalsIgnoreCase("JDBC")).
          findFirst().isPresent();
          if(result)
          {
            MessageHandler.getInstance().showWarning(Messages.getString("CLIENTVARIABLE.export.warning"));
          }
        }
        MessageHandler.getInstance().showInfo(Messages.getString("exportingCategory", category.name()));

      }

      // Once true the flag stays true, and the short-circuit OR skips the getEncryptedFields
      // lookup for later categories.
      isEncryptionRequired = isEncryptionRequired || !SettingValidation.getInstance()
                                                                         .getEncryptedFields(genericSetting.getCategory())
                                                                         .isEmpty();
      // Keys here are Category values, while the seed block uses the String key "seedInfo".
      jsonMap.put(category, settingMap);

    }

    if (isEncryptionRequired)
    {
      try
      {
        // The seed file is read from the lib folder under the execution file.
        Map seedProps = PasswordUtils.loadSeedForMigration(getExecutionFile() + File.separator + "lib" + File.separator + PasswordUtils.SEEDFILE);
        Map<String, Object> settingMap = new HashMap<>();
        settingMap.put("seed", seedProps.get("seed"));
        settingMap.put("algorithm", seedProps.get("algorithm"));
        // An empty or missing option falls back to Util.getPassphrase.
        String passphrase = StringUtils.isEmpty(this.passphrase) ? Util.getPassphrase() : this.passphrase;
        // Only the seed and algorithm values go into the encrypted block.
        jsonMap.put("seedInfo", Util.encryptMap(passphrase, settingMap));
      }
      catch (ServiceException e)
      {
        MessageHandler.getInstance().showError(Messages.getString("errorLoadingSeed"));
        MessageHandler.getInstance().showError(Messages.getString("errorExport", e.getLocalizedMessage()));
        return ExitStatus.FAIL;
      }
      catch (IOException e)
      {
        logger.error(e.getLocalizedMessage(), e);
        MessageHandler.getInstance().showError(Messages.getString("errorExport", e.getLocalizedMessage()));
        return ExitStatus.FAIL;
      }
      catch (CFSetupException e)
      {
        logger.error(e.getLocalizedMessage(), e);
        MessageHandler.getInstance().showError(e.getLocalizedMessage());
        return ExitStatus.FAIL;
      }
    }

    // The file is written even when no category produced data, giving an empty JSON object.
    if (!exportToJson(jsonMap, new File(jsonFile)))
    {
      MessageHandler.getInstance().showError(Messages.getString("errorExport1"));
      return ExitStatus.FAIL;
    }

    MessageHandler.getInstance().showGreenAndBold(Messages.getString("exportSuccess"), true);
    // Reminds the user about the encrypted seed only when one was written.
    if (jsonMap.containsKey("seedInfo"))
    {
      MessageHandler.getInstance().showWarning(Messages.getString("exportWarning", jsonFile));
    }
    return ExitStatus.SUCCESS;
  }

  /**
   * Clears any existing target, creates a fresh file, then serialises the map; every IOException
   * becomes a false return with a message.
   */
  private boolean exportToJson(Map<String, Object> configMap, File jsonFile)
  {
    try
    {
      // Non-interactive runs overwrite silently; interactive runs prompt, and only "y" or "yes" in
      // any case allows the delete.
      if (EntryPoint.isNonInteractive && jsonFile.exists())
      {
        Files.delete(jsonFile.toPath());
      }
      else if (jsonFile.exists())
      {
        String line =  (EntryPoint.getCommand()).getReader().readLine(
          Messages.getString("replaceFilePermission"));

        if (line.equalsIgnoreCase("y") || line.equalsIgnoreCase("yes"))
        {
          Files.delete(jsonFile.toPath());
        }
        else
        {
          // This exception is not an IOException, so it propagates out of this method and
          // runCommand instead of returning false.
          throw new CFSetupException(Messages.getString("userInterruption"));
        }

      }
      // createNewFile returns false if the file exists again by now, which is reported as a
      // failure.
      if (!jsonFile.createNewFile())
      {
        MessageHandler.getInstance().showError("Failed to create new json file");
        return false;
      }
    }
    catch (IOException e)
    {
      MessageHandler.getInstance().showError(e.getMessage());
      logger.error("Failed to create/delete json file", e);
      return false;
    }

    FileWriter fileWriter = null;
    try
    {
      fileWriter = new FileWriter(jsonFile);
      Gson gson = new Gson();
      gson.toJson(configMap, fileWriter);
      // Closing flushes the writer before true is returned.
      fileWriter.close();
      return true;

    }
    catch (IOException e)
    {
      MessageHandler.getInstance().showError(e.getMessage());
      return false;
    }
  }

  /**
   * Example: "out.json" passes; "data.txt" fails the extension check; ".json" splits into ["",
   * "json"], and its empty first part is rejected.
   */
  private static boolean checkJsonExt(String jsonFile)
  {

    if ((jsonFile != null) && (!jsonFile.equals("")))
    {
      if ((jsonFile != null) && (!jsonFile.endsWith(".json")))
      {
        MessageHandler.getInstance().showError(Messages.getString("invalidJsonExt"));
        return false;
      }
      else
      {
        String[] jsonFileHasName = jsonFile.split("\\.");
        if (jsonFileHasName[0].length() <= 0)
        {
          MessageHandler.getInstance().showError(Messages.getString("invalidJsonExt"));
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Replaces the "pattern" entry with its escaped form, changing and returning the same map it was
   * given.
   */
  private Map fixRegexQuotes(Map settingMap)
  {
    String pattern = ( String ) settingMap.get("pattern");
    pattern = escapeForJava(pattern, false);
    settingMap.put("pattern", pattern);
    return settingMap;
  }

  public static String escapeForJava(String value, boolean quote)
  {
    StringBuilder builder = new StringBuilder();
    if (quote)
    {
      builder.append("\"");
    }
    for (char c : value.toCharArray())
    {
      if (c == '\'')
      {
        builder.append("\\'");
      }
      else if (c == '"')
      {
        builder.append("\\\"");
      }
      else if (c == '\r')
      {
        builder.append("\\r");
      }
      else if (c == '\n')
      {
        builder.append("\\n");
      }
      else if (c == '\t')
      {
        builder.append("\\t");
      }
      else if (c >= 32 && c < 127)
      {
        builder.append(c);
      }
      else
      {
        builder.append(String.format("\\u%04x", (int) c));
      }
    }
    if (quote)
    {
      builder.append("\"");
    }
    return builder.toString();
  }

  /**
   * Builds a new map: each key becomes its toString and each value its String.valueOf form, so a
   * null value is written as the string "null".
   */
  private Map processMapForJson(Map<String, Object> settingMap)
  {
    Map tmpMap = new HashMap<>();
    for (Object key : settingMap.keySet())
    {
      Object obj = settingMap.get(key);
      String val = String.valueOf(obj);

      tmpMap.put(key.toString(), val);
    }
    return tmpMap;
  }

  /**
   * Nested maps are flattened up to three levels. MapObject leaves are unwrapped to their values,
   * and collections are copied as they are. The level2Map and level3Map buffers are replaced after
   * each use so entries do not leak between keys.
   */
  private static Map processNestedMapForJson(String setting, Map<String, Object> settingMap)
  {
    Map level3Map = new HashMap<>();
    Map level2Map = new HashMap<> ();
    Category neoSetting = Category.of(setting);

    Map exportMap;
    if (setting.equals("scheduletask"))
    {
      exportMap = new HashMap<>();
    }
    else if (setting.equals("datasource"))
    {
      exportMap = new HashMap<>();
    }
    else if (neoSetting == Category.CLOUDCREDENTIAL)
    {
      exportMap = new HashMap<>();
    }
    else
    {
      exportMap = new HashMap<>();
    }

    Map level1Map;
    for (Object key : settingMap.keySet())
    {
      level1Map = new HashMap<>();

      if (key != null)
      {
        // A line naming the setting and the key is shown for each non-null key through the error
        // channel.
        MessageHandler.getInstance().showError(Messages.getString("export") + " " + setting + " " + key);
      }
      if (key != null)
      {
        Object data = settingMap.get(key);
        if (data instanceof MapObject)
        {
          // A MapObject at the top level is unwrapped to its string value, and a value ending in a
          // backslash gets a fixed suffix appended.
          String val = String.valueOf(((MapObject) data).getValue());
          if (val.endsWith("\\"))
          {
            val = val.concat("hdkshfkw");
          }
          exportMap.put(key, val);
        }
        else if (data instanceof Map)
        {
          // Second level: MapObject values are unwrapped, strings are kept, nested maps go down
          // one more level, and any other value is copied unchanged.
          for (String attrib1 : (( Set<String> ) ((Map) data).keySet()))
          {
            Object data1 = ((Map)data).get(attrib1);
            if (data1 instanceof MapObject)
            {
              level1Map.put(attrib1, (( MapObject ) data1).getValue());
            }
            else if (data1 instanceof String)
            {
              level1Map.put(attrib1, data1);
            }
            else if (data1 instanceof Map)
            {
              for (String attrib2 : (( Set<String> ) ((Map)data1).keySet()))
              {
                Object data2 = ((Map)data1).get(attrib2);
                if (data2 instanceof MapObject)
                {
                  level2Map.put(attrib2, (( MapObject ) data2).getValue());
                }
                else
                {
                  if (data2 instanceof String)
                  {
                    level2Map.put(attrib2, data2);
                    continue;
                  }
                  // Any third-level value that is neither a MapObject nor a String is treated as a
                  // map, and only its MapObject leaves are kept; other entries are dropped.
                  for (String attrib3 : (( Set<String> ) ((Map)data2).keySet()))
                  {
                    Object data3 = ((Map) data2).get(attrib3);
                    if (data3 instanceof MapObject)
                    {
                      level3Map.put(attrib3, (( MapObject ) data3).getValue());
                    }
                  }
                  level2Map.put(attrib2, level3Map);
                  level3Map = new HashMap<>();
                }
              }
              level1Map.put(attrib1, level2Map);
              level2Map = new HashMap<>();
            }
            else
            {
              level1Map.put(attrib1, data1);
            }
            exportMap.put(key, level1Map);
          }
        }
        else if (data instanceof Collection)
        {
          // Collections go into the export as the same object, not copied.
          exportMap.put(key, data);
        }
        else
        {
          // Any other scalar is turned into a string under the same trailing-backslash rule as
          // MapObject values.
          String val = String.valueOf(data);
          if (val.endsWith("\\"))
          {
            val = val.concat("hdkshfkw");
          }
          exportMap.put(key, val);
        }
      }
    }
    MessageHandler.getInstance().showGreenAndBold(StringUtils.capitalize(setting) + " " + Messages.getString("exportSuccess"), true);
    return exportMap;
  }

  @Override
  public void reset()
  {
    // Clearing exportAll and categories keeps the next run from inheriting the previous selection.
    super.reset();
    passphrase = null;
    export = null;
    jsonFile = null;
    categories = null;
    exportAll = false;
  }
}
