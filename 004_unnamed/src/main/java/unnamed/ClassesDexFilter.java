package unnamed;

import com.dynatrace.android.instrumentation.AdkInstrumentor;

import java.io.File;
import java.io.FileFilter;

/**
* File filter to find classesN.dex.
*
* Each match is passed on to the decoder.
*
*/
public class ClassesDexFilter implements FileFilter
{

/**
 * Accepting a file has a side effect: the decoder gets each match once per listing.
 */
final ApkDecoder decoder;
final AdkInstrumentor instrumentor;

public ClassesDexFilter(AdkInstrumentor instrumentor, ApkDecoder decoder)
{
  this.instrumentor = instrumentor;
  this.decoder = decoder;
}

@Override
public boolean accept(File file)
{
  // The whole name must match and needs at least one digit, so plain classes.dex is rejected.
  if (file.getName().matches("classes[\\d]+.dex"))
  {
    decoder.onFile(file);

    AdkInstrumentor.getLogger().fine("Found " + file.getAbsolutePath());

    return true;
  }

  return false;
}

}
