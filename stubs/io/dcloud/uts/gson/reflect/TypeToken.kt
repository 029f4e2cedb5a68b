// Stand-in for the uni-app runtime's bundled Gson (io.dcloud.uts.gson.reflect): handed on to Gson's TypeToken.
package io.dcloud.uts.gson.reflect

typealias TypeToken<T> = com.google.gson.reflect.TypeToken<T>
