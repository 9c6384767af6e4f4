/*
 * Builds a TaskRepository from three providers. The constructor and create only store the
 * providers, so nothing is fetched until get() runs. get() then pulls a Context and two DataSource
 * values, casts them and passes them to newInstance, which calls the constructor.
 */
package app.di;

import app.data.DataSource;
import app.inject.Factory;
import app.provider.Provider;

import android.content.Context;

public final class ContextDependentFactory implements Factory {
  private final Provider contextProvider;
  private final Provider primaryProvider;
  private final Provider secondaryProvider;
  
  public ContextDependentFactory(Provider contextProvider, Provider primaryProvider, Provider secondaryProvider) {
    this.contextProvider = contextProvider;
    this.primaryProvider = primaryProvider;
    this.secondaryProvider = secondaryProvider;
  }
  
  public static ContextDependentFactory create(Provider contextProvider, Provider primaryProvider, Provider secondaryProvider) {
    return new ContextDependentFactory(contextProvider, primaryProvider, secondaryProvider);
  }
  
  public static TaskRepository newInstance(Context context, DataSource primary, DataSource secondary) {
    return new TaskRepository(context, primary, secondary);
  }

  @Override
  public TaskRepository get() {
    // Each call queries every provider again and constructs a new repository. A provider yielding
    // the wrong type fails here with ClassCastException.
    return newInstance(
        (Context) this.contextProvider.get(),
        (DataSource) this.primaryProvider.get(), (DataSource) this.secondaryProvider.get()
        );
  }
}
