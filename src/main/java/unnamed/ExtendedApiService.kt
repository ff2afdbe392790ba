/*
 * Extends BaseService without adding members, giving only a distinct type.
 */
package unnamed

interface ExtendedApiService : BaseService
