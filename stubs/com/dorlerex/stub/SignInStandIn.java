package com.dorlerex.stub;

import com.dorlerex.common.core.common.core.domain.model.LoginUser;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Stand-in for the platform's sign-in service, which is not part of this project: HTTP Basic
 * against the users listed under sign-in.users in application.yml. The signed-in principal is
 * their LoginUser, with its permissions.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "sign-in")
public class SignInStandIn {
    private List<LoginUser> users;

    @Bean
    public UserDetailsService userDetailsService() {
        return username -> users.stream().filter(user -> user.getUsername().equals(username)).findFirst()
                .orElseThrow(() -> new UsernameNotFoundException(username));
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        return http.csrf(AbstractHttpConfigurer::disable)
                .authorizeHttpRequests(requests -> requests.anyRequest().authenticated())
                .httpBasic(Customizer.withDefaults())
                .build();
    }
}
