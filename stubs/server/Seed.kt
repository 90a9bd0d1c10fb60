// Seed data of the backend stand-in (stubs/server): a small plain data set around one city (Valencia, Spain):
// the app's settings, two taxi companies with their zones (polygons of [lat, lng] corners), tariffs and payment
// settings, a few vehicles, addresses (the table that the Places autocomplete and geocode stand-ins search),
// points of interest, vouchers, subscriber accounts and one ready user. Store.reset() loads it.
package es.torsator.pidetaxi.stubs.server

const val SEED = """
{
  "appSettings": { "name": "PideTaxi", "logo": "", "latestAppVersion": "6.3.6",
    "paymentMethods": ["cash", "creditCard", "payPal", "creditCardInTaxi", "subscriber"] },
  "payTpv": { "environment": "sandbox", "clientCode": "stub-merchant", "terminalNumber": "1234", "password": "stub-terminal-password" },
  "users": [
    { "id": "u1", "password": "Demo1234", "firstName": "Ana", "lastName": "Garcia", "email": "demo@pidetaxi.test",
      "countryCode": "+34", "mobileNumber": "600111222", "lang": "es", "active": true }
  ],
  "companies": [
    { "id": "c1", "name": "Radio Taxi Valencia", "logo": "", "contactPersonEmail": "info@radiotaxi.test", "contactPersonName": "Luis Ortega",
      "currency": "€", "currencyIso": "EUR", "timezone": "Europe/Madrid", "taxRatePercentage": 10,
      "companyData": { "phone": "+34960000001", "address": "Calle de Colon 1, Valencia", "website": "https://radiotaxi.test", "code": "RTV" },
      "paymentMethods": [
        { "name": "cash", "isSupportedByApplication": true, "isSupportedByCompany": true, "allowAgreedPrice": false, "agreedPriceTypes": [] },
        { "name": "creditCard", "isSupportedByApplication": true, "isSupportedByCompany": true, "allowAgreedPrice": true,
          "agreedPriceTypes": [ { "name": "fixedPrice", "paymentTime": "prePayment" } ] },
        { "name": "payPal", "isSupportedByApplication": true, "isSupportedByCompany": true, "allowAgreedPrice": false, "agreedPriceTypes": [] },
        { "name": "creditCardInTaxi", "isSupportedByApplication": true, "isSupportedByCompany": true, "allowAgreedPrice": false, "agreedPriceTypes": [] },
        { "name": "subscriber", "isSupportedByApplication": true, "isSupportedByCompany": true, "allowAgreedPrice": false, "agreedPriceTypes": [] }
      ],
      "preferences": [ { "name": "Pet friendly", "relatedType": "vehicle" }, { "name": "Wheelchair", "relatedType": "vehicle" },
                       { "name": "Big trunk", "relatedType": "vehicle" } ],
      "promos": [ { "id": "p1", "code": "WELCOME5", "discountType": "fixed", "discountValue": 5, "endDate": "4102444800000" } ],
      "canIssueInvoicing": true, "hasCalculator": true, "canScheduleTrip": true, "denySimultaneousTrips": true,
      "isDestinationMandatory": false, "sendTaxProfileDataToDispatcher": false, "taxiOnTheFly": true,
      "tariff": { "baseFare": 4.00, "perKm": 1.10, "minimum": 7.50, "fixedPriceFactor": 1.05, "cancellationFee": 3.00, "speedKmh": 24 },
      "zones": [
        { "name": "Valencia centro", "polygon": [[39.455, -0.395], [39.455, -0.355], [39.490, -0.355], [39.490, -0.395]],
          "areaConfig": { "canBookTrip": true, "canScheduleTrip": true },
          "zoneConfig": { "isBagsMandatory": false, "isPassengersMandatory": false,
            "paymentMethods": [ { "code": "creditCard", "agreedPriceTypes": [ { "name": "fixedPrice", "paymentTime": "prePayment" } ] } ] } },
        { "name": "Aeropuerto", "polygon": [[39.480, -0.500], [39.480, -0.460], [39.500, -0.460], [39.500, -0.500]],
          "areaConfig": { "canBookTrip": true, "canScheduleTrip": false },
          "zoneConfig": { "isBagsMandatory": true, "isPassengersMandatory": true, "paymentMethods": [] } }
      ],
      "pois": [
        { "name": "Aeropuerto de Valencia", "lat": 39.4893, "lng": -0.4816 },
        { "name": "Estacion del Norte", "lat": 39.4665, "lng": -0.3774 },
        { "name": "Estacion Joaquin Sorolla", "lat": 39.4592, "lng": -0.3829 }
      ] },
    { "id": "c2", "name": "Taxi Puerto", "logo": "", "contactPersonEmail": "info@taxipuerto.test", "contactPersonName": "Marta Soler",
      "currency": "€", "currencyIso": "EUR", "timezone": "Europe/Madrid", "taxRatePercentage": 10,
      "companyData": { "phone": "+34960000002", "address": "Avenida del Puerto 200, Valencia", "website": "https://taxipuerto.test", "code": "TPU" },
      "paymentMethods": [
        { "name": "cash", "isSupportedByApplication": true, "isSupportedByCompany": true, "allowAgreedPrice": false, "agreedPriceTypes": [] },
        { "name": "creditCard", "isSupportedByApplication": true, "isSupportedByCompany": true, "allowAgreedPrice": false, "agreedPriceTypes": [] }
      ],
      "preferences": [ { "name": "Pet friendly", "relatedType": "vehicle" } ],
      "promos": [],
      "canIssueInvoicing": false, "hasCalculator": true, "canScheduleTrip": false, "denySimultaneousTrips": false,
      "isDestinationMandatory": true, "sendTaxProfileDataToDispatcher": false, "taxiOnTheFly": false,
      "tariff": { "baseFare": 3.50, "perKm": 1.20, "minimum": 6.00, "fixedPriceFactor": 1.0, "cancellationFee": 2.50, "speedKmh": 28 },
      "zones": [
        { "name": "Puerto y playas", "polygon": [[39.440, -0.355], [39.440, -0.315], [39.490, -0.315], [39.490, -0.355]],
          "areaConfig": { "canBookTrip": true, "canScheduleTrip": false },
          "zoneConfig": { "isBagsMandatory": false, "isPassengersMandatory": false, "paymentMethods": [] } }
      ],
      "pois": [ { "name": "Playa de la Malvarrosa", "lat": 39.4784, "lng": -0.3236 } ] }
  ],
  "vehicles": [
    { "id": "v1", "companyId": "c1", "description": "Toyota Prius blanco", "plateNumber": "1234 KLM", "taxiNumber": "101", "driverName": "Jose Martinez", "lat": 39.4700, "lng": -0.3760 },
    { "id": "v2", "companyId": "c1", "description": "Skoda Octavia blanco", "plateNumber": "5678 LMN", "taxiNumber": "102", "driverName": "Carmen Ruiz", "lat": 39.4620, "lng": -0.3800 },
    { "id": "v3", "companyId": "c1", "description": "Mercedes Vito blanca", "plateNumber": "9012 MNP", "taxiNumber": "103", "driverName": "Pedro Sanz", "lat": 39.4870, "lng": -0.4790 },
    { "id": "v4", "companyId": "c2", "description": "Hyundai Ioniq blanco", "plateNumber": "3456 NPR", "taxiNumber": "201", "driverName": "Elena Vidal", "lat": 39.4620, "lng": -0.3300 },
    { "id": "v5", "companyId": "c2", "description": "Toyota Corolla blanco", "plateNumber": "7890 PRS", "taxiNumber": "202", "driverName": "Raul Gil", "lat": 39.4750, "lng": -0.3280 }
  ],
  "addresses": [
    { "placeId": "addr-ayuntamiento", "name": "Plaza del Ayuntamiento", "streetName": "Plaza del Ayuntamiento", "buildingNumber": "1", "postalCode": "46002", "lat": 39.4697, "lng": -0.3774 },
    { "placeId": "addr-colon", "name": "Calle de Colon 20", "streetName": "Calle de Colon", "buildingNumber": "20", "postalCode": "46004", "lat": 39.4702, "lng": -0.3718 },
    { "placeId": "addr-norte", "name": "Estacion del Norte", "streetName": "Calle de Xativa", "buildingNumber": "24", "postalCode": "46007", "lat": 39.4665, "lng": -0.3774 },
    { "placeId": "addr-ciencias", "name": "Ciudad de las Artes y las Ciencias", "streetName": "Avenida del Professor Lopez Pinero", "buildingNumber": "7", "postalCode": "46013", "lat": 39.4548, "lng": -0.3506 },
    { "placeId": "addr-malvarrosa", "name": "Playa de la Malvarrosa", "streetName": "Paseo Maritimo", "buildingNumber": "10", "postalCode": "46011", "lat": 39.4784, "lng": -0.3236 },
    { "placeId": "addr-puerto", "name": "Avenida del Puerto 200", "streetName": "Avenida del Puerto", "buildingNumber": "200", "postalCode": "46023", "lat": 39.4601, "lng": -0.3420 },
    { "placeId": "addr-aeropuerto", "name": "Aeropuerto de Valencia", "streetName": "Carretera del Aeropuerto", "buildingNumber": "0", "postalCode": "46940", "townName": "Manises", "lat": 39.4893, "lng": -0.4816 },
    { "placeId": "addr-turia", "name": "Jardin del Turia", "streetName": "Paseo de la Petxina", "buildingNumber": "42", "postalCode": "46008", "lat": 39.4780, "lng": -0.3900 }
  ],
  "secure3dCardEndings": ["003", "007"],
  "activationMethods": { "34": "sms", "351": "email" },
  "vouchers": [
    { "code": "TAXI10", "discountType": "percentage", "discountValue": 10 },
    { "code": "MENOS3", "discountType": "fixed", "discountValue": 3 }
  ],
  "subscriberAccounts": [
    { "id": "s1", "subscriberId": "ACME-001", "companyId": "c1", "companyName": "Radio Taxi Valencia", "subscriberName": "Acme Consulting",
      "email": "demo@pidetaxi.test", "pin": "4321",
      "subscriberUserId": "ACME-U-17", "subscriberUserName": "Ana Garcia", "rules": { "isAuthorizationCodeRequired": true, "isToAddressRequired": false },
      "customParams": [ { "code": 101, "description": "Ventas", "type": "costCenter" }, { "code": 102, "description": "Marketing", "defaultValue": "MKT", "type": "costCenter" } ] },
    { "id": "s3", "subscriberId": "ACME-002", "companyId": "c2", "companyName": "Taxi Puerto", "subscriberName": "Acme Consulting",
      "email": "demo@pidetaxi.test", "pin": "2468",
      "subscriberUserId": "ACME-U-18", "subscriberUserName": "Ana Garcia", "rules": { "isAuthorizationCodeRequired": false, "isToAddressRequired": false }, "customParams": [] },
    { "id": "s2", "subscriberId": "PORT-77", "companyId": "c2", "companyName": "Taxi Puerto", "subscriberName": "Puerto Logistica",
      "email": "viajes@puerto.test", "pin": "7777",
      "subscriberUserId": "PORT-U-3", "subscriberUserName": "Puerto Logistica", "rules": { "isAuthorizationCodeRequired": false, "isToAddressRequired": true }, "customParams": [] }
  ]
}
"""
