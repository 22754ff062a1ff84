package expo.modules.capml

import expo.modules.kotlin.exception.CodedException

/** The image URI could not be resolved (unsupported scheme, missing file, denied access). */
private class InvalidUriException(imageUri: String) :
  CodedException("INVALID_URI", "Cannot resolve URI: $imageUri", null)
