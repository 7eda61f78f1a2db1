package common;

import api.StatusResult;

/**
 * Stand-in for Play services' result converter (not rebuilt here): turns a call's result into the
 * value its task gives.
 */
public interface ResultConverter {
   Object convert(StatusResult result);
}
