/*
 * Gives Gson the full generic type of a list of client models.
 */
package com.js.sheet.Adapters

import com.google.gson.reflect.TypeToken
import com.js.sheet.Model.ClientModel

class ClientListTypeToken : TypeToken<List<ClientModel>>()
