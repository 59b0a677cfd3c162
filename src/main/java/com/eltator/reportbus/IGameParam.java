package com.eltator.reportbus;

import java.util.HashMap;

/**
 * The common request parameters that the report bus hands to the backend posts.
 */
public interface IGameParam {

    HashMap<String, String> getGameParams();
}
