package com.dralelor.core.script.internal.webservices;

import com.ibm.wsdl.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.wsdl.xml.WSDLLocator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;

/**
 * Instances of this class are coupled to a single parsing process and must not be reused between
 * two. The reason is that the class caches imports and it currently is not able to resolve name clashes.
 * <p>
 * If the getImportInputSource method fails due to a {@link java.net.SocketTimeoutException}, the imported
 * schema definitions are retrieved from a local cache (w/o validation of staleness).
 * 
 */
public class WebReferenceWSDLLocator implements WSDLLocator
{
	/**
	 * Records every stream this locator opens so that close() can release them. The list only
	 * grows, so an instance serves a single parse.
	 */
	private final List<InputStream> inputStreamList = new ArrayList<InputStream> ();
	private final String baseURI;
	private String importURI;

	private final String genDir;
	private final String wsdlRefName;

	private static final int TIMEOUT = 10000; // 10 sec

	/**
	 * Constructs a new {@link WebReferenceWSDLLocator} for a given document URI.
	 * 
	 * @param baseURI      the document base URI
	 * @param genDir       the directory containing the import cache
	 * @param wsdlRefName  the name of the web reference
	 */
	public WebReferenceWSDLLocator(String baseURI, String genDir, String wsdlRefName)
	{
		this.baseURI = baseURI;
		this.genDir = genDir;
		this.wsdlRefName = wsdlRefName;
	}

	/*
	 * @see javax.wsdl.xml.WSDLLocator#getBaseInputSource()
	 */
	public InputSource getBaseInputSource ()
	{
		try
		{
			final URL url = StringUtils.getURL (null, baseURI);
			final InputStream inputStream = StringUtils.getContentAsInputStream (url);

			inputStreamList.add (inputStream);

			final InputSource is = new InputSource (inputStream);

			is.setSystemId (url.toString());

			return is;
		}
		catch (Exception ex)
		{
			throw new RuntimeException (ex);
		}
	}

	/*
	 * @see javax.wsdl.xml.WSDLLocator#getBaseURI()
	 */
	public String getBaseURI ()
	{
		return baseURI;
	}

	/*
	 * @see javax.wsdl.xml.WSDLLocator#getLatestImportURI()
	 */
	public String getLatestImportURI ()
	{
		return importURI;
	}

	/*
	 * @see javax.wsdl.xml.WSDLLocator#close()
	 */
	public void close ()
	{
		for (InputStream is : inputStreamList)
		{
			IOUtils.closeQuietly (is);
		}
	}

	/*
	 * @see javax.wsdl.xml.WSDLLocator#getImportInputSource(String, String)
	 */
	public InputSource getImportInputSource (String parentLocation, String importLocation)
	{
		// Reset first, so a failed URL resolution leaves getLatestImportURI null instead of the
		// previous import.
		this.importURI = null;

		URL url = null;
		
		try
		{
			final URL contextURL = parentLocation != null ? StringUtils.getURL (null, parentLocation) : null;

			url = StringUtils.getURL (contextURL, importLocation);

			this.importURI = url.toString ();

			final URLConnection con = url.openConnection ();

			con.setUseCaches (true); // Enables the caching
			con.setDoInput (true); // Only reads from the connection
			con.setDoOutput (false); // Do not write to the connection
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);

			// A successful download is always copied to the cache file, and the parser reads that
			// file rather than the network stream.
			final InputStream inputStream = con.getInputStream ();
			// one char a byte: the cache file keeps the bytes, whose encoding the XML parser reads
			final String charset = "ISO-8859-1";
			
			// If the import gets retrieved successfully, we store it in the cache.
			File cacheFile = writeCacheFile(inputStream, charset, url.hashCode());			
			
			// Returns null if the cache file cannot be opened.
			return getInputSource(cacheFile, url);
		}
		catch (IOException ex)
		{
			// Only a socket timeout falls back to the cache. Every other IOException, and a
			// timeout with no usable cache file, is rethrown wrapped.
			if(ex instanceof SocketTimeoutException && url != null)
			{
				// check cache
				final File cacheFile = getCacheFile(url.hashCode());
				
				if(cacheFile != null)
				{
					return getInputSource(cacheFile, url);
				}
			}
			
			throw new RuntimeException (ex);
		}
	}
	
	private InputSource getInputSource(File cacheFile, URL url)
	{
		try
		{
			final FileInputStream fis = new FileInputStream(cacheFile);
			
			inputStreamList.add (fis);
			
			final InputSource is = new InputSource(fis);
			
			is.setSystemId (url.toString ());
			
			return is;
		}
		catch(FileNotFoundException fnfex)
		{
			// ignore
		}
		
		return null;
	}
	
	/**
	 * Cache files are keyed by url.hashCode(), which may be negative, for example "-1234.tmp".
	 */
	private File getCacheFile(int fileName)
	{
		File cacheFile = new File (getCacheDir (), String.valueOf(fileName) + ".tmp");
		
		// A missing, non-file or empty entry counts as no cache.
		if (cacheFile.exists () && cacheFile.isFile() && cacheFile.length() > 0)
		{
			return cacheFile;
		}
		
		return null;
	}

	private File writeCacheFile(InputStream inputStream, String charset, int fileName) throws IOException
	{
		// The download goes to the ".new" file first, so a failed copy leaves the existing ".tmp"
		// file untouched.
		File cacheFile = new File (getCacheDir (), String.valueOf(fileName) + ".tmp");
		File newFile = new File (getCacheDir (), String.valueOf(fileName) + ".new");

		// cache encoding
		Reader reader = null;
		Writer writer = null;

		try
		{
			reader = new BufferedReader (new InputStreamReader (inputStream, charset));
			writer = new OutputStreamWriter (new FileOutputStream (newFile), charset);

			char data [] = new char [4096];

			int count;

			while ((count = reader.read (data)) >= 0)
			{
				writer.write (data, 0, count);
			}

			writer.flush ();
		}
		finally
		{
			IOUtils.closeQuietly (inputStream);
			IOUtils.closeQuietly (reader);
			IOUtils.closeQuietly (writer);
		}

		// the previous cache file is replaced only by a complete download
		if (cacheFile.exists ())
		{
			// delete existing file
			FileUtils.deleteQuietly(cacheFile);
		}
		// moveFile fails if the target exists, which is why the old file is deleted first.
		FileUtils.moveFile(newFile, cacheFile);

		return cacheFile;
	}
	
	private File getCacheDir()
	{
		// Resolves to genDir/importCache/wsdlRefName and is created on first use.
		File importCache = new File(genDir, "importCache" + File.separatorChar + wsdlRefName);
		
		if(! importCache.exists())
		{
			importCache.mkdirs();
		}
		
		return importCache;
	}
}
