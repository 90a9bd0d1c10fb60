package es.torsator.pidetaxi.screens.subscriber.accounts

/**
 * The accounts sheet only lists what it is given, so it has nothing to ask for.
 */
class SubscriberAccountsPresenter
