/*
 * Body of provisionIdSet and selfProvision, and provisionIdSet's typed payload in IWBCService.
 */
package com.brimevia.services.newapiretrofit

class Provision
