/*
 * Collects Profile entries from every encrypted .exml file in the SE32 folder under DSR_HOME. The
 * public method first builds a JAXB binder and an AES CryptoManager. readProfiles then lists the
 * folder, and for each file getDocument opens, decrypts, filters and parses it into a DOM, which
 * getConfiguration unmarshals into a Configuration. The binder, crypto manager, current document
 * and current configuration are instance fields, so the setup must run before the per-file
 * helpers, and each file overwrites the previous document and configuration. Missing, unparseable
 * or profile-less files add nothing, and a setup failure gives an empty list.
 */
package com.assaabloy.shared.dsr.chaosrouter.lct.profile;

import com.assaabloy.dsr.exception.ConfigurationFileParseException;
import com.assaabloy.dsr.storage.XMLParserUtil;
import com.assaabloy.shared.dsr.chaosrouter.crypto.CryptoManager;
import com.assaabloy.shared.dsr.chaosrouter.crypto.CryptoManagerImpl;
import com.assaabloy.shared.dsr.chaosrouter.crypto.constant.CryptoAlgorithmNameEnum;
import com.assaabloy.shared.dsr.chaosrouter.crypto.exception.CryptoException;
import com.assaabloy.shared.dsr.model.external.configuration.Configuration;
import com.assaabloy.shared.dsr.model.external.configuration.Profile;
import com.assaabloy.stg.dsr.file.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.Binder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class LctProfileServiceImpl implements LctProfileService {  
     
    private static final Logger LOGGER = LogManager.getLogger( LctProfileServiceImpl.class );
    
    // TODO Need to read this path location from env/sysproperty
    private static final String LCT_CONFIG_FILE_LOCATION = System.getenv("DSR_HOME") + File.separator + "SE32\\LCTProfile.exml" ; 
    private static final String LCT_CONFIG_FILE_DIR = System.getenv("DSR_HOME") + File.separator + "SE32" ; 
    private Configuration configuration; 
    private CryptoManager cryptoManager;
    
    private Binder<Node> jaxbBinder;
    /**
     * Set by readProfiles just before getConfiguration runs, because getConfiguration unmarshals
     * this node rather than taking a parameter.
     */
    private Node configurationDocument;
	
    /**
     * A new JAXB context, binder and crypto manager are built on every call, so each call rereads
     * the folder. A JAXBException or CryptoException is logged and turned into an empty list
     * instead of propagating.
     */
    @Override
	public List<Profile> readProfilesFromLctProfileConfiguration() {
		try {
			// Initialize JAXB
            final JAXBContext jaxbContext = JAXBContext.newInstance( Configuration.class );
            this.jaxbBinder = jaxbContext.createBinder();
            this.cryptoManager = new CryptoManagerImpl(CryptoAlgorithmNameEnum.AES,  "CHANGE_ME_LCT_PROFILE_AES_KEY_32");

			File directory = new File(LCT_CONFIG_FILE_DIR);
			return readProfiles(directory);
			
		} catch (JAXBException e) {
			LOGGER.error("JAXB Parsing error", e);
		} catch (CryptoException e) {
			LOGGER.error("CryptoException error", e);
		}
		return Collections.emptyList();
	}
	
	private List<Profile> readProfiles(File directory) {
		final String[] files = directory.list((dir, name) -> {
		    return name.endsWith(".exml");
		});
		// list() returns null when the directory is missing or unreadable
		if (files == null) {
			return Collections.emptyList();
		}
    	// Each file maps to its profile list or to null, the nulls are dropped, and the lists are
    	// joined in the order File.list gave the names, which it does not guarantee. For example,
    	// a.exml with 2 profiles and an unreadable b.exml yield 2 profiles and one logged error.
    	return Arrays.stream(files).map(file -> {
			try {
                this.configurationDocument = getDocument(LCT_CONFIG_FILE_DIR + File.separator + file);
                // Null here means the file disappeared between listing and opening.
                if(null == this.configurationDocument) {
                    return null;
                }
                this.configuration = getConfiguration();
                // Skips a file whose Profiles element is absent or whose profile list is null or
                // empty.
                if(this.configuration.getProfiles() == null || !CollectionUtils.isNotEmpty(this.configuration.getProfiles().getProfile())) {
                    return null;
                }
                return this.configuration.getProfiles().getProfile();
			} catch (ConfigurationFileParseException e) {
                LOGGER.error("ConfigurationFileParseException error", e);
			}
            return null;
		  }).filter(profiles -> profiles != null )
				.flatMap(profiles -> profiles.stream()).collect(Collectors.toList());

    }

    private Configuration getConfiguration() throws ConfigurationFileParseException {
		try {
			return (Configuration) this.jaxbBinder.unmarshal(this.configurationDocument);
		} catch (JAXBException e) {
			throw new ConfigurationFileParseException(e);
		}
    }
    
    private Document getDocument(String filepath) throws ConfigurationFileParseException {
		InputStream inputStream = null;
		try {
			DocumentBuilder documentBuilder = XMLParserUtil.getDocumentBuilder();
			inputStream = getInputStream(filepath);
			if(null == inputStream) {
				return null;
			}
			// The filter reads the whole decrypted stream into memory, so the parser receives an
			// in-memory UTF-8 byte array.
			inputStream = filterUnexpectedCharactersFromFile(cryptoManager.decrypt(inputStream));
			return documentBuilder.parse(inputStream);
		} catch (FileNotFoundException e) {
			throw new ConfigurationFileParseException("File Not Exist at Path : "+ filepath, e);
		} catch (SAXException e) {
			throw new ConfigurationFileParseException(e);
		} catch (IOException e) {
			throw new ConfigurationFileParseException(e);
		} catch (ParserConfigurationException e) {
			throw new ConfigurationFileParseException(e);
		} catch (JAXBException e) {
			throw new ConfigurationFileParseException(e);
		}finally {
		    IOUtils.closeQuietly(inputStream);
		}
	} 	
    
    /**
     * A missing file gives null rather than an exception. A file that exists but cannot be opened
     * still throws FileNotFoundException, which getDocument reports with the path.
     */
    private InputStream getInputStream(String filepath) throws IOException, JAXBException, ConfigurationFileParseException {
  			File configFile = new File(filepath );
  			if(!configFile.exists()){
  				return null;
  			}
  			return new FileInputStream(configFile);
   	}
  		
    /**
     * Removes numeric character references of one or two digits. For example "a&#9;b" becomes
     * "ab", while "&#123;" is kept. Lines are joined with no separator, so line breaks are lost.
     * Input is decoded as UTF-8 and re-encoded as UTF-8.
     */
    private InputStream filterUnexpectedCharactersFromFile(InputStream inputStream) {
    	BufferedReader br = null;
    	StringBuilder sb = new StringBuilder();
    	String line = null;
    	try {
    		br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

    		while ((line = br.readLine()) != null) {
    			// Runs the regex only on lines that contain the marker. Hexadecimal forms such as
    			// &#x9; do not match and stay.
    			if(line.contains("&#")) {
    				line =  line.replaceAll("&#([0-9]|[0-9]{2});", "");
    			}
    			sb.append(line);
    		}
    	} catch (IOException e) {
			// If reading fails midway, the text gathered so far is still returned and parsed.
			LOGGER.debug("Issue occured during removing invalid characters. Data :- " + line + " ^^ and Exception occured : " + e.getMessage());
		}finally {
    		if(br != null) {
    			try {
					br.close();
				} catch (IOException e) {
					LOGGER.debug("Not able to close the buffer : " + e.getMessage());
				}
    		}
    	}
    	
    	return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));

    }
}
