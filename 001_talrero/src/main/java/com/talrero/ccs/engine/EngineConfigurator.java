package com.talrero.ccs.engine;

import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Consistently configures the environment for the central configuration engine.
 * <br>
 * This class expects that the system configuration directory has been set as a system property
 * using the <EM>server.home</EM> variable.  If the variable is not set, the current directory is
 * used as the home directory root.
 */
public class EngineConfigurator
{
    /**
     * Loaded once per class load. The message keys used here (EC-M0001, EC-E0003) must exist in
     * this bundle, or getString throws at run time.
     */
    private static ResourceBundle resource = ResourceBundle.getBundle("com.talrero.ccs.engine.EngineResources");  
    /**
     * Classpath resource listing the target paths and file names. If it is missing, loading fails
     * and configure() reports EC-E0003.
     */
    private static final String RESOURCES = "ccs/defaults/resource.properties";
    private static final String ENGINE_CONFIGURATION_PATH = "ccs.engine.configuration.path";
    private static final String ENGINE_CONFIGURATIONS = "ccs.engine.configurations";
    private static final String ENGINE_MAP_PATH = "ccs.engine.map.path";
    private static final String ENGINE_MAPS = "ccs.engine.maps";
    private static final String CONFIGURATIONS_PATH = "ccs.configurations.path";
    private static final String DEFINITIONS_PATH = "ccs.definitions.path";
    private static final String SECURITY_PATH = "ccs.security.path";
    private static final String SECURITY_FILES = "ccs.security.files";
    /**
     * Declared but not read by any method in this class.
     */
    private static final String CURRENT_VERSION = "8.0.1.0";

    /**
     * Extracts all necessary configurations so the engine can run correctly.  Existing files
     * are replaced.
     * 
     * @throws EngineException If any error occurs during extract
     */
    public void configure() throws EngineException
    {
        try 
        {
            // Paths from the resource file are appended to this value with no separator added.
            // They therefore need their own leading separator, e.g. "/opt/srv" + "/ccs/engine"
            // gives "/opt/srv/ccs/engine". Without server.home the paths resolve against the
            // working directory.
            String base = System.getProperty("server.home", ".");
            LoggingUtil.log(getClass(), Level.INFO, resource.getString("EC-M0001"));
            ClassLoader loader = getClass().getClassLoader();
            InputStream is = loader.getResourceAsStream(RESOURCES);
            Properties resources = new Properties();
            resources.load(is);
            is.close();
            // Every step passes overwrite=true, so existing files are always replaced. Engine
            // configurations, maps and security files get a .bak copy first. Application
            // configurations and definitions are overwritten without one.
            extractAppConfigurations(resources, base, true);
            extractAppDefinitions(resources, base, true);
            extractEngineConfigurations(loader, resources, base, true);
            extractMapFiles(loader, resources, base, true);
            extractSecurityFiles(loader, resources, base, true);
        }
        catch(RuntimeExceptionAdapter e)
        {
            // Handled before the general catch so that the wrapped cause, not the adapter, becomes
            // the cause of the EngineException.
            String message = resource.getString("EC-E0003");
            LoggingUtil.log(getClass(), Level.ERROR, message);
            throw new EngineException(message, e.getCause());
        }
        catch (Exception e) 
        {
            String message = resource.getString("EC-E0003");
            LoggingUtil.log(getClass(), Level.ERROR, message);
            throw new EngineException(message, e);
        }
    }

    /**
     * Extracts all of the engine configurations. If the engine configuration exist and "overwrite" is true
     * then the configuration will be backed up and replaced with the most recent version, keeping the
     * existing values of properties that are still present.
     * 
     * @param loader This class's loader
     * @param resources The resource properties listing the files to retrieve
     * @param base The base server directory
     * @param overwrite True if existing files should be overwritten
     * @throws Exception If any error occurs during extract
     */
    private void extractEngineConfigurations(ClassLoader loader, Properties resources, String base, boolean overwrite) throws Exception
    {
        byte[] buffer = new byte[2048];
        File enginePath = new File(base + resources.getProperty(ENGINE_CONFIGURATION_PATH));
        if (!enginePath.exists()) 
        {
            enginePath.mkdirs();
        }
        // Names are separated by single whitespace characters, e.g. "ccs/a.xml ccs/b.xml" yields
        // two entries.
        String[] configurations = resources.getProperty(ENGINE_CONFIGURATIONS, "").split("\\s");
        for (String configuration : configurations)
        {
            // Only the last path segment is kept, e.g. "ccs/defaults/engine.xml" is written as
            // enginePath/engine.xml. Two resources with the same file name therefore write to the
            // same target.
            File file = new File(enginePath.getPath() + File.separator + configuration.substring(configuration.lastIndexOf('/') + 1));
            Properties origProps = new Properties();
            Properties newProps = new Properties();
            if (file.exists() && overwrite) 
            {
                // The old values are read before the backup and the rewrite, so they survive into
                // the merged file.
                origProps.loadFromXML(new FileInputStream(file));                
                backupFile(file);
            }
            else if (file.exists()) 
            {
                // don't overwrite
                continue;
            }
            InputStream is = loader.getResourceAsStream(configuration);
            newProps.loadFromXML(is);
            // Merge rule: a key keeps its existing value only if the new defaults still define it.
            // Keys dropped from the defaults are discarded, and keys new to the defaults take
            // their default values.
            for (String key : origProps.stringPropertyNames()) 
            {
                if (newProps.containsKey(key)) 
                {
                    newProps.put(key, origProps.get(key));
                }
            }
            FileOutputStream fos = new FileOutputStream(file);
            // The file is rewritten as a whole from the merged set. Comments and ordering in the
            // old file are not kept.
            newProps.storeToXML(fos, null);
            fos.close();
            is.close();
        }
    }

    /**
     * Extracts all of the CCS managed applications' supplied configurations. 
     * @param resources The resource properties listing the files to retrieve
     * @param base The base server directory
     * @param overwrite True if existing files should be overwritten
     * @throws Exception If any error occurs during extract
     */
    private void extractAppConfigurations(Properties resources, String base, boolean overwrite) throws Exception
    {
        byte[] buffer = new byte[2048];
        File configPath = new File(base + resources.getProperty(CONFIGURATIONS_PATH));            
        if (!configPath.exists()) 
        {
            configPath.mkdirs();    
        }
        // Source jars come from portal.home, not server.home. If the directory does not exist,
        // listFiles returns null and the loop does not run.
        File sourcedir = new File(System.getProperty("portal.home") + "/ccs/configurations");
        File[] filelist = sourcedir.listFiles();
        for (int i = 0; filelist != null && i < filelist.length; i++) 
        {   
            // Only regular files whose names end in ".jar" are read. The suffix check is
            // case-sensitive.
            if (filelist[i].isDirectory()|| !filelist[i].getName().endsWith(".jar")) 
            {
                continue;
            } 
            JarFile jar = new JarFile(filelist[i]);
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) 
            {
                JarEntry entry = entries.nextElement();
                // The manifest check ignores case. All other entries are copied with their
                // directory structure under configPath.
                if (entry.isDirectory() || entry.getName().toLowerCase().endsWith("manifest.mf")) 
                {
                    // skip directories and the manifest
                    continue;  
                }
                File target = new File(configPath.getPath() + "/" + entry.getName());
                // With overwrite set, an existing file is replaced without a backup.
                if (target.exists() && !overwrite) 
                {
                    continue;
                }
                // Creates any nested directories taken from the entry name before the file is
                // opened for writing.
                File path = new File(target.getParent());
                path.mkdirs();
                InputStream jis = jar.getInputStream(entry);                    
                FileOutputStream fos = new FileOutputStream(target);
                int length;
                while ((length = jis.read(buffer, 0, buffer.length)) != -1)
                {
                    fos.write(buffer, 0, length);
                }
                fos.close();
                jis.close();
            }
            jar.close();
        }
    }


    /**
     * Extracts all of the CCS managed applications' supplied definitions. 
     * @param resources The resource properties listing the files to retrieve
     * @param base The base server directory
     * @param overwrite True if existing files should be overwritten
     * @throws Exception If any error occurs during extract
     */
    private void extractAppDefinitions(Properties resources, String base, boolean overwrite) throws Exception
    {
        byte[] buffer = new byte[2048];
        File definitionPath = new File(base + resources.getProperty(DEFINITIONS_PATH));            
        if (!definitionPath.exists()) 
        {
            definitionPath.mkdirs();    
        }
        File sourcedir = new File(System.getProperty("portal.home") + "/ccs/definitions");
        File[] filelist = sourcedir.listFiles();
        for (int i = 0; filelist != null && i < filelist.length; i++) 
        {   
            if (filelist[i].isDirectory()|| !filelist[i].getName().endsWith(".jar")) 
            {
                continue;
            } 
            JarFile jar = new JarFile(filelist[i]);
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) 
            {
                JarEntry entry = entries.nextElement();
                String name = entry.getName(); 
                // Only entries ending in ".xml" (case-sensitive) are copied. Directory entries
                // never match, so they need no separate check.
                if (!name.endsWith(".xml")) 
                {
                    continue;
                }
                File target = new File(definitionPath.getPath() + "/" + name);
                if (target.exists() && !overwrite) 
                {
                    continue;
                }
                File path = new File(target.getParent());
                path.mkdirs();
                InputStream jis = jar.getInputStream(entry);                    
                FileOutputStream fos = new FileOutputStream(target);
                int length;
                while ((length = jis.read(buffer, 0, buffer.length)) != -1)
                {
                    fos.write(buffer, 0, length);
                }
                fos.close();
                jis.close();
            }
            jar.close();
        }
    }



    
    /**
     * Extracts all of the current map files.  If the map files exist and "overwrite" is true
     * then the map will be backed up and replaced with the most recent version.
     * 
     * @param loader This class's loader
     * @param resources The resource properties listing the files to retrieve
     * @param base The base server directory
     * @param overwrite True if existing files should be overwritten
     * @throws Exception If any error occurs during extract
     */
    private void extractMapFiles(ClassLoader loader, Properties resources, String base, boolean overwrite) throws Exception
    {
        byte[] buffer = new byte[2048];
        File mapPath = new File(base + resources.getProperty(ENGINE_MAP_PATH));
        if (!mapPath.exists()) 
        {
            mapPath.mkdirs();
        }
        // Same single-whitespace list format as the engine configurations. Only the last path
        // segment names the target file.
        String[] maps = resources.getProperty(ENGINE_MAPS, "").split("\\s");
        for (String map : maps)
        {
            File file = new File(mapPath.getPath() + File.separator + map.substring(map.lastIndexOf('/') + 1));
            // Maps are copied byte for byte after the backup, with no merge of existing contents.
            if (file.exists() && overwrite) 
            {
                backupFile(file);
            }
            else if (file.exists()) 
            {
                // don't overwrite
                continue;
            }
            InputStream is = loader.getResourceAsStream(map);
            FileOutputStream fos = new FileOutputStream(file);
            int length;
            while ((length = is.read(buffer, 0, buffer.length)) != -1)
            {
                fos.write(buffer, 0, length);
            }
            fos.close();
            is.close();
        }
    }

    /**
     * Extracts all of the current security files.  If the security files exist and "overwrite"
     * is true then the security files will be backed up and replaced with the most recent version.
     * 
     * @param loader This class's loader
     * @param resources The resource properties listing the files to retrieve
     * @param base The base server directory
     * @param overwrite True if existing files should be overwritten
     * @throws Exception If any error occurs during extract
     */
    private void extractSecurityFiles(ClassLoader loader, Properties resources, String base, boolean overwrite) throws Exception
    {
        byte[] buffer = new byte[2048];
        File securityPath = new File(base + resources.getProperty(SECURITY_PATH));
        if (!securityPath.exists()) 
        {
            securityPath.mkdirs();
        }
        String[] files = resources.getProperty(SECURITY_FILES, "").split("\\s");
        for (String file : files)
        {
            // The target is built the same way as for maps: the security directory plus the
            // resource's last path segment.
            String filename = securityPath.getPath() + File.separator + file.substring(file.lastIndexOf('/') + 1);
            File target = new File(filename); 
            if (target.exists() && overwrite) 
            {
                backupFile(target);
            }
            else if (target.exists()) 
            {
                // don't overwrite
                continue;
            }
            InputStream is = loader.getResourceAsStream(file);
            FileOutputStream fos = new FileOutputStream(filename);
            int length;
            while ((length = is.read(buffer, 0, buffer.length)) != -1)
            {
                fos.write(buffer, 0, length);
            }
            fos.close();
            is.close();
        }
    }
    
    /**
     * Backs up the file already in the system
     * 
     * @param file The source file to backup
     * @throws Exception If the backup fails
     */
    private void backupFile(File file) throws Exception
    {
        byte[] buffer = new byte[2048];
        FileInputStream fis = new FileInputStream(file);
        // The backup name is the file's own path plus ".bak". Each run replaces the previous
        // backup, so only one earlier version is kept.
        FileOutputStream fos = new FileOutputStream(new File(file.getPath() + ".bak"));
        int length;
        while ((length = fis.read(buffer, 0, buffer.length)) != -1)
        {
            fos.write(buffer, 0, length);
        }
        fis.close();
        fos.close();
    }
}
